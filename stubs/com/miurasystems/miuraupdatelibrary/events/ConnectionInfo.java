// Stand-in for the Miura update SDK (com.miurasystems.miuraupdatelibrary; not served here): only what this app calls, connecting to a simulated reader in memory.
package com.miurasystems.miuraupdatelibrary.events;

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
