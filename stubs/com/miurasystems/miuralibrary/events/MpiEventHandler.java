// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.events;

/** Receives one kind of event the reader sends on its own. */
public interface MpiEventHandler<T> {
    void handle(T arg);
}
