// Stand-in for the Miura update SDK (com.miurasystems.miuraupdatelibrary; not served here): only what this app calls, connecting to a simulated reader in memory.
package com.miurasystems.miuraupdatelibrary.events;

public interface MpiEventHandler<T> {
    void handle(T arg);
}
