/*
 * Enumerates the kinds of command queued against the Miura SDK service, letting the queue identify
 * and clear each QueueCommand by its type.
 */
package com.melvavik.ono.common.miura.service.miura

import com.melvavik.ono.common.queue.IQueueCommandType

/**
 * Specifies the types of command that are supported by the queue service.
 *
 */
enum class MiuraCommandType: IQueueCommandType {
    CONNECT_TERMINAL,
    DISCONNECT_TERMINAL,
    DELAY_SET_TERMINAL_AVAILABLE,

    START_TRANSACTION,
    DO_EMV,
    PROCESS_ARPC,
    ABORT_TRANSACTION,
    ASK_FOR_PIN,

    GET_BATTERY_STATUS,
    GET_BLUETOOTH_INFO,
    GET_DEVICE_CAPABILITIES,
    GET_P2PE_STATUS,
    GET_PED_CONFIG,
    GET_SOFTWARE_INFO,

    /**
     * displayText and onTextDisplayed carry one of these values as the command to clear once the
     * text has been shown.
     */
    DISPLAY_TEXT,
    IDLE_SESSION,
    TRANSACTION_COMPLETED,

    PERFORM_UPDATE,
    TERMINAL_KEY_INJECTION,
    TERMINAL_GET_P2PE_FILES,

    DO_YOU_WANT_TO_TIP,
    TIP_AMOUNT_ENTRY,
    ENABLE_KEYPAD,

    ENABLE_CARD_DATA_EVENTS,
    UNREGISTER_LISTENERS,
    HARD_RESET,

}
