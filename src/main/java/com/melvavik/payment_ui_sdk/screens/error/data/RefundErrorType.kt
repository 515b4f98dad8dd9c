/*
 * Lists the kinds of refund failure: a failed refund or a connection problem.
 */
package com.melvavik.payment_ui_sdk.screens.error.data

enum class RefundErrorType {
    FAILED,
    CONNECTION
}
