@file:JvmName("ErrorBindingKt")

package com.melvavik.payment_ui_sdk.screens.error.data

import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper

/**
 * Maps the current type to a tracking screen. ApiError and a null type fall back to GENERAL_ERROR.
 */
fun ErrorBinding.getEventScreenName(): TrackingHelper.ScreenName =
    when (val type = type) {
        is ErrorType.TransactionError -> type.getTransactionScreenName()
        is ErrorType.TerminalError -> type.getTerminalScreenName()
        is ErrorType.RefundError -> type.getRefundScreenName()
        is ErrorType.PrintError -> type.getPrintScreenName()
        else -> TrackingHelper.ScreenName.GENERAL_ERROR
    }

/**
 * Returns the inner enum name, e.g. TransactionError(DECLINED, ...) gives "DECLINED". RefundError
 * is not matched here and, like null, gives "General".
 */
fun ErrorBinding.getEventScreenNameValue(): String {
    return when (val type = type) {
        is ErrorType.TransactionError -> type.type.name
        is ErrorType.TerminalError -> type.type.name
        is ErrorType.ApiError -> type.type.name
        is ErrorType.PrintError -> type.type.name
        else -> "General"
    }

}

/**
 * Transaction kinds without their own screen, such as SWITCH_REJECT or UNKNOWN, are tracked as
 * TRANSACTION_ERROR_FAILED.
 */
fun ErrorType.TransactionError.getTransactionScreenName(): TrackingHelper.ScreenName =
    when (type) {
        TransactionErrorType.FAILED -> TrackingHelper.ScreenName.TRANSACTION_ERROR_FAILED
        TransactionErrorType.DECLINED -> TrackingHelper.ScreenName.TRANSACTION_ERROR_DECLINED
        TransactionErrorType.CANCELLED -> TrackingHelper.ScreenName.TRANSACTION_ERROR_CANCELLED
        TransactionErrorType.BLUETOOTH_DISABLED -> TrackingHelper.ScreenName.TRANSACTION_ERROR_BLUETOOTH
        TransactionErrorType.TIMED_OUT -> TrackingHelper.ScreenName.TRANSACTION_ERROR_TIME_OUT
        TransactionErrorType.HTTP_CONNECTION -> TrackingHelper.ScreenName.TRANSACTION_ERROR_NETWORK
        TransactionErrorType.HTTP_WHITE_LIST -> TrackingHelper.ScreenName.TRANSACTION_ERROR_WHITELIST
        TransactionErrorType.TERMINAL_UPDATE -> TrackingHelper.ScreenName.TRANSACTION_ERROR_UPDATE
        else -> TrackingHelper.ScreenName.TRANSACTION_ERROR_FAILED
    }

/**
 * Only BLUETOOTH_OFF and UPDATE_FAILED have dedicated screens; the other terminal kinds share
 * TERMINAL_ERROR.
 */
fun ErrorType.TerminalError.getTerminalScreenName(): TrackingHelper.ScreenName =
    when (type) {
        TerminalErrorType.BLUETOOTH_OFF -> TrackingHelper.ScreenName.TERMINAL_ERROR_BLUETOOTH
        TerminalErrorType.UPDATE_FAILED -> TrackingHelper.ScreenName.TERMINAL_ERROR_UPDATE
        else -> TrackingHelper.ScreenName.TERMINAL_ERROR
    }

/**
 * There is no else branch, so adding a RefundErrorType constant stops compilation until it is
 * mapped here.
 */
fun ErrorType.RefundError.getRefundScreenName(): TrackingHelper.ScreenName =
    when (type) {
        RefundErrorType.FAILED -> TrackingHelper.ScreenName.REFUND_ERROR_FAILED
        RefundErrorType.CONNECTION -> TrackingHelper.ScreenName.REFUND_ERROR_CONNECTION
    }

/**
 * Every print kind maps to PRINT_ERROR. The exhaustive listing forces a choice here whenever
 * PrintErrorType grows.
 */
fun ErrorType.PrintError.getPrintScreenName(): TrackingHelper.ScreenName =
    when (type) {
        PrintErrorType.OTHER -> TrackingHelper.ScreenName.PRINT_ERROR
        PrintErrorType.NO_DEVICE -> TrackingHelper.ScreenName.PRINT_ERROR
        PrintErrorType.BUSY -> TrackingHelper.ScreenName.PRINT_ERROR
        PrintErrorType.OUT_OF_PAPER -> TrackingHelper.ScreenName.PRINT_ERROR
        PrintErrorType.OVERHEATED -> TrackingHelper.ScreenName.PRINT_ERROR
        PrintErrorType.FAULTY -> TrackingHelper.ScreenName.PRINT_ERROR
        PrintErrorType.UNKNOWN -> TrackingHelper.ScreenName.PRINT_ERROR
    }
