// Stand-in for the Miura update SDK (com.miurasystems.miuraupdatelibrary; not served here): only what this app calls, connecting to a simulated reader in memory.
package com.miurasystems.miuraupdatelibrary.events;

public class MpiEvents {

    public final MpiEventPublisher<ConnectionInfo> Connected = new MpiEventPublisher<>();
    public final MpiEventPublisher<ConnectionInfo> Disconnected = new MpiEventPublisher<>();
}
