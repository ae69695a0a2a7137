package org.dramerix.clockskintransfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class ClientHandlerRegistry implements a.a.a.a_2.a_3 {
    @Override
    public void a(a.a.a.a_2.b_2 clientHandler) {
        this.clientHandlers.remove(clientHandler);
    }

    @Override
    public void b(a.a.a.a_2.b_2 clientHandler) {
        this.executor.submit((Runnable)clientHandler);
        this.clientHandlers.add(clientHandler);
    }

    @Override
    public void a() {
        Iterable<a.a.a.a_2.b_2> handlers = new ArrayList<>(this.clientHandlers);
        Iterator<a.a.a.a_2.b_2> iterator = handlers.iterator();

        while(iterator.hasNext()) {
            a.a.a.a_2.b_2 handler = iterator.next();
            handler.a();
        }

    }

    private final List<a.a.a.a_2.b_2> clientHandlers;
    private final ExecutorService executor;

    public ClientHandlerRegistry(ExecutorService executorService) {
        this.executor = executorService;
        this.clientHandlers = Collections.synchronizedList(new ArrayList<a.a.a.a_2.b_2>());
    }
}
