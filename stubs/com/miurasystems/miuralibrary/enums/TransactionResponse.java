// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.enums;

/** Errors of the transaction commands (start, contactless start, continue). */
public enum TransactionResponse {
    UNKNOWN,
    TERMINAL_NOT_READY,
    DATA_MISSING,
    INVALID_DATA,
    UNSUPPORTED_CARD_MSR_ALLOWED,
    COMMAND_NOT_ALLOWED,
    INVALID_CARD_NO_MSR_ALLOWED,
    NO_SMARTCARD_IN_SLOT,
    CARD_READ_ERROR_MSR_ALLOWED,
    INVALID_ISSUER,
    USER_CANCELLED,
    CONTACTLESS_TIMEOUT,
    CONTACTLESS_ABORT_BY_CARD_INSERT,
    CONTACTLESS_ABORT_BY_SWIPE,
    CONTACTLESS_INSERT_OR_SWIPE,
    CONTACTLESS_INSERT_SWIPE_OR_OTHER_CARD,
    CONTACTLESS_INSERT_CARD,
    CONTACTLESS_HARDWARE_ERROR
}
