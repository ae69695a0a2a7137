package org.dramerix.clockskintransfer;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class ClientHandlerRegistry implements NanoHTTPD.AsyncRunner {
    @Override
    public void closed(NanoHTTPD.ClientHandler clientHandler) {
        this.clientHandlers.remove(clientHandler);
    }

    @Override
    public void exec(NanoHTTPD.ClientHandler clientHandler) {
        this.executor.submit((Runnable)clientHandler);
        this.clientHandlers.add(clientHandler);
    }

    @Override
    public void closeAll() {
        Iterable<NanoHTTPD.ClientHandler> handlers = new ArrayList<>(this.clientHandlers);
        Iterator<NanoHTTPD.ClientHandler> iterator = handlers.iterator();

        while(iterator.hasNext()) {
            NanoHTTPD.ClientHandler handler = iterator.next();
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
