// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.comms;

/** One open session with a reader, from openSession to closeSession. */
public class MpiProtocolSession {

    private final Connector mConnector;

    public MpiProtocolSession(Connector connector) {
        mConnector = connector;
    }

    public Connector getConnector() {
        return mConnector;
    }
}
