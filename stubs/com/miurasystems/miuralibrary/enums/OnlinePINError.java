// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.enums;

/** Why onlinePin gave no PIN block. */
public enum OnlinePINError {
    NO_PIN_KEY,
    INTERNAL_ERROR,
    INVALID_PARAM
}
