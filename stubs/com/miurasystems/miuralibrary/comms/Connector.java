// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.comms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The link to one reader (the app supplies a Bluetooth one). */
public abstract class Connector {

    public Connector() {
    }

    public abstract void connect() throws IOException;

    public abstract void disconnect(MpiProtocolSession closingSession) throws IOException;

    public abstract boolean isConnected();

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;
}
