// Stand-in for the Miura update SDK (com.miurasystems.miuraupdatelibrary; not served here): only what this app calls, connecting to a simulated reader in memory.
package com.miurasystems.miuraupdatelibrary.events;

import java.util.concurrent.CopyOnWriteArrayList;

/** One event channel; each event goes to every handler registered at the time. */
public class MpiEventPublisher<T> {

    private final CopyOnWriteArrayList<MpiEventHandler<T>> mHandlers = new CopyOnWriteArrayList<>();

    public void register(MpiEventHandler<T> handler) {
        mHandlers.addIfAbsent(handler);
    }

    public void deregister(MpiEventHandler<T> handler) {
        mHandlers.remove(handler);
    }

    public void deliver(T event) {
        for (MpiEventHandler<T> handler : mHandlers) {
            handler.handle(event);
        }
    }
}
