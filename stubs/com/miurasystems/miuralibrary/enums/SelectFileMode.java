// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.enums;

/** How selectFile opens a file: Truncate empties it (creating it if needed) for writing. */
public enum SelectFileMode {
    Truncate
}
