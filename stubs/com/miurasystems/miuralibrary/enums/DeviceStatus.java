// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.enums;

/** Status the reader reports on its own (DeviceStatusChanged events). */
public enum DeviceStatus {
    DevicePoweredOn,
    PinEntryEvent,
    ApplicationSelection,
    DeviceRebooting,
    DevicePoweringOff,
    MPIRestarting,
    SeePhone,
    SuccessBeep,
    ErrorBeep
}
