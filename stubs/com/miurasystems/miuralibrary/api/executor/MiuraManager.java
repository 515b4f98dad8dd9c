// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.api.executor;

import com.miurasystems.miuralibrary.MpiClient;
import com.miurasystems.miuralibrary.MpiEvents;
import com.miurasystems.miuralibrary.comms.Connector;

/** Holds the connector to the current reader and the client that talks over it; the event channels outlive both. */
public class MiuraManager {

    private static MiuraManager sInstance;

    private final MpiEvents mMpiEvents = new MpiEvents();
    private Connector mConnector;
    private MpiClient mMpiClient;

    public static synchronized MiuraManager getInstance() {
        if (sInstance == null) {
            sInstance = new MiuraManager();
        }
        return sInstance;
    }

    /** Commands go through a new client over this connector from now on; the old client's session is left as it is. */
    public synchronized void setConnector(Connector connector) {
        if (connector == mConnector) {
            return;
        }
        mConnector = connector;
        mMpiClient = connector != null ? new MpiClient(connector, mMpiEvents) : null;
    }

    public synchronized Connector getConnector() {
        return mConnector;
    }

    /** Null until a connector is set. */
    public synchronized MpiClient getMpiClient() {
        return mMpiClient;
    }

    public MpiEvents getMpiEvents() {
        return mMpiEvents;
    }
}
