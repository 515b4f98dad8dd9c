// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.enums;

/** Outcome of p2peImport. */
public enum RKIError {
    NoError,
    /** One of the key files the import needs was not written to the reader. */
    RkiMissingFiles,
    /** There is no session with a reader. */
    RkiNotConnected
}
