/*
 * Lists the kinds of terminal failure that a terminal error can carry.
 */
package com.melvavik.payment_ui_sdk.screens.error.data

enum class TerminalErrorType {
    UPDATE_FAILED,
    BLUETOOTH_OFF,
    TERMINAL_CONNECTION,
    BLUETOOTH_TROUBLESHOOTING,
    TERMINAL_PIN_ENTRY,
    ALLOCATION
}
