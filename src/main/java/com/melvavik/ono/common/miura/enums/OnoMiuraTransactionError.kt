package com.melvavik.ono.common.miura.enums

/**
 * Why a Miura transaction step failed: the terminal's transaction responses plus the SDK's own
 * EMV failure reasons.
 */
enum class OnoMiuraTransactionError {
    UNKNOWN,
    TERMINAL_NOT_READY,
    DATA_MISSING,
    INVALID_DATA,
    UNSUPPORTED_CARD_MSR_ALLOWED,
    UNSUPPORTED_CARD_ERROR,
    COMMAND_NOT_ALLOWED,
    INVALID_CARD_NO_MSR_ALLOWED,
    NO_SMARTCARD_IN_SLOT,
    CARD_READ_ERROR_MSR_ALLOWED,
    USER_CANCELLED,
    CANCELLED_BY_USER,
    TRANSACTION_TIMEOUT,
    ABORT_BY_CARD_INSERT,
    CONTACT_PRESENT_CARD_TIMEOUT,
    CONTACTLESS_TIMEOUT,
    CONTACTLESS_ABORT_TIMEOUT,
    CONTACTLESS_ABORT_BY_CARD_INSERT,
    CONTACTLESS_ABORT_BY_SWIPE,
    CONTACTLESS_INSERT_OR_SWIPE,
    CONTACTLESS_INSERT_SWIPE_OR_OTHER_CARD,
    CONTACTLESS_INSERT_CARD,
    CONTACTLESS_HARDWARE_ERROR,
    CONTACTLESS_LIMITS_EXCEEDED,
    CONTACTLESS_READ_ERROR,
    PoorCommunicationBetweenCardAndTerminal,
    PoorCommunicationBetweenTheAppAndTerminal,
    ChipReadFailure,
    CardRemovedBeforeTransactionFinished,
}
