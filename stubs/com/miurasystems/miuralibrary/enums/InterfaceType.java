// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.enums;

/** Which processor of the reader a command goes to; this app only talks to the MPI. */
public enum InterfaceType {
    MPI
}
