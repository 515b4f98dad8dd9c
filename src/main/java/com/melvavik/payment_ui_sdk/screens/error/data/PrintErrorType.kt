/*
 * Lists the kinds of printer failure that a print error can carry.
 */
package com.melvavik.payment_ui_sdk.screens.error.data

enum class PrintErrorType {
    BUSY,
    OUT_OF_PAPER,
    OVERHEATED,
    FAULTY,
    UNKNOWN,
    NO_DEVICE,
    OTHER
}
