// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.api.objects;

/** The reader's P2PE key state. */
public class P2PEStatus {

    /** P2PE is initialised: the reader has made its key-load certificates and waits for an import. */
    public final boolean isInitialised;
    /** DUKPT keys for PIN encryption are loaded. */
    public final boolean isPINReady;
    /** DUKPT keys for card data (SRED) encryption are loaded. */
    public final boolean isSREDReady;

    public P2PEStatus(boolean isInitialised, boolean isPINReady, boolean isSREDReady) {
        this.isInitialised = isInitialised;
        this.isPINReady = isPINReady;
        this.isSREDReady = isSREDReady;
    }

    @Override
    public String toString() {
        return "P2PEStatus{initialised=" + isInitialised + ", pinReady=" + isPINReady + ", sredReady=" + isSREDReady + "}";
    }
}
