// Stand-in for the Miura update SDK (com.miurasystems.miuraupdatelibrary; not served here): only what this app calls, connecting to a simulated reader in memory.
package com.miurasystems.miuraupdatelibrary.api.executor;

import com.miurasystems.miuraupdatelibrary.comms.Connector;
import com.miurasystems.miuraupdatelibrary.events.ConnectionInfo;
import com.miurasystems.miuraupdatelibrary.events.MpiEvents;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Opens and closes the session with the reader behind the connector. Connected and Disconnected
 * are sent from the library's own thread, after openSession/closeSession return.
 */
public class MiuraManager {

    private static MiuraManager sInstance;
    private static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "miura-update-events");
        t.setDaemon(true);
        return t;
    });

    private final MpiEvents mMpiEvents = new MpiEvents();
    private Connector mConnector;
    private boolean mSessionOpen;

    public static synchronized MiuraManager getInstance() {
        if (sInstance == null) {
            sInstance = new MiuraManager();
        }
        return sInstance;
    }

    public MpiEvents getMpiEvents() {
        return mMpiEvents;
    }

    public synchronized void setConnector(Connector connector) {
        mConnector = connector;
    }

    /** Connects through the connector; fails with IOException when there is none or the link fails. */
    public void openSession() throws IOException {
        synchronized (this) {
            if (mConnector == null) {
                throw new IOException("No connector set");
            }
            mConnector.connect();
            if (!mConnector.isConnected()) {
                throw new IOException("Could not connect to the reader");
            }
            mSessionOpen = true;
        }
        final ConnectionInfo info = new ConnectionInfo(true);
        EVENTS.execute(() -> mMpiEvents.Connected.deliver(info));
    }

    /** Throws AssertionError when no session is open. */
    public void closeSession() {
        synchronized (this) {
            if (!mSessionOpen) {
                throw new AssertionError("No session open");
            }
            mSessionOpen = false;
            try {
                mConnector.disconnect();
            } catch (IOException ignored) {
                // the link is gone either way
            }
        }
        final ConnectionInfo info = new ConnectionInfo(false);
        EVENTS.execute(() -> mMpiEvents.Disconnected.deliver(info));
    }
}
