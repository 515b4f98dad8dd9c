// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.events;

/** Carried by the Connected and Disconnected events. */
public class ConnectionInfo {

    private final boolean mConnected;

    public ConnectionInfo(boolean connected) {
        mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public String toString() {
        return "ConnectionInfo: " + (mConnected ? "connect" : "disconnect");
    }
}
