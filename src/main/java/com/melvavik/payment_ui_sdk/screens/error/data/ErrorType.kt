/*
 * Classifies an error by where it arose, each case wrapping its own kind enum. Transaction errors
 * also carry a payment type, which may be null.
 */
package com.melvavik.payment_ui_sdk.screens.error.data

import com.melvavik.ono.common.modules.transaction.enums.PaymentType

sealed class ErrorType {
    data class TransactionError(val type: TransactionErrorType, val paymentType: PaymentType?) :
        ErrorType()

    data class TerminalError(val type: TerminalErrorType) : ErrorType()
    data class ApiError(val type: ApiErrorType) : ErrorType()
    data class RefundError(val type: RefundErrorType) : ErrorType()
    data class PrintError(val type: PrintErrorType) : ErrorType()
}
