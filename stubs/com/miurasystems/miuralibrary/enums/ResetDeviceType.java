// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.enums;

/** A soft reset only ends what the reader is doing; a hard reset reboots it. */
public enum ResetDeviceType {
    Soft_Reset,
    Hard_Reset
}
