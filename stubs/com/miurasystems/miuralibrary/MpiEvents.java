// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary;

import com.miurasystems.miuralibrary.events.ConnectionInfo;
import com.miurasystems.miuralibrary.events.DeviceStatusChange;
import com.miurasystems.miuralibrary.events.MpiEventPublisher;
import com.miurasystems.miuralibrary.tlv.CardData;

/** The event channels of a reader connection. */
public class MpiEvents {

    public final MpiEventPublisher<ConnectionInfo> Connected = new MpiEventPublisher<>();
    public final MpiEventPublisher<ConnectionInfo> Disconnected = new MpiEventPublisher<>();
    /** The index of the key pressed on the reader's keypad (an Integer). */
    public final MpiEventPublisher<Object> KeyPressed = new MpiEventPublisher<>();
    public final MpiEventPublisher<CardData> CardStatusChanged = new MpiEventPublisher<>();
    public final MpiEventPublisher<DeviceStatusChange> DeviceStatusChanged = new MpiEventPublisher<>();
}
