package com.melvavik.payment_ui_sdk.presentation.router

/**
 * showReceipt has the same signature and default as in TransactionRouter, so receipt navigation is
 * shared by the refund and payment flows.
 */
interface RefundRouter : Router {
    /**
     * Navigates to `Refund`.
     * @see RefundScreen
     */
    fun showRefund()

    /**
     * Navigates to `CompleteRefund`.
     * @see CompleteRefundScreen
     */
    fun showCompleteRefund()

    /**
     * Navigates to `Receipt`
     * @see ReceiptScreen
     */
    fun showReceipt(fromError: Boolean = false)
}
