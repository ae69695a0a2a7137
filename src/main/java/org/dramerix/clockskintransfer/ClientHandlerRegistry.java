/*
 * Runs each NanoHTTPD client handler on the supplied executor and tracks the live ones in a
 * synchronized list, so that closeAll can reach them at shutdown. A handler is added when
 * submitted and dropped when it reports itself closed.
 */
package org.dramerix.clockskintransfer;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class ClientHandlerRegistry implements NanoHTTPD.AsyncRunner {
    @Override
    public void closed(NanoHTTPD.ClientHandler clientHandler) {
        this.clientHandlers.remove(clientHandler);
    }

    @Override
    public void exec(NanoHTTPD.ClientHandler clientHandler) {
        this.executor.submit(clientHandler);
        this.clientHandlers.add(clientHandler);
    }

    @Override
    public void closeAll() {
        // Loops over a snapshot so that removals made while handlers close don't disturb the
        // iteration.
        for (NanoHTTPD.ClientHandler handler : new ArrayList<>(this.clientHandlers)) {
            handler.close();
        }

    }

    private final List<NanoHTTPD.ClientHandler> clientHandlers;
    private final ExecutorService executor;

    public ClientHandlerRegistry(ExecutorService executorService) {
        this.executor = executorService;
        this.clientHandlers = Collections.synchronizedList(new ArrayList<NanoHTTPD.ClientHandler>());
    }
}
