package com.melvavik.payment_ui_sdk.presentation.router

/**
 * Covers the screens reached after the last transaction's result. Both methods share name and
 * parameter with those in TransactionRouter.
 */
interface LastTransactionResultRouter : Router {
    /**
     * Navigates to `CompleteTransaction`.
     * @see CompleteTransaction
     */
    fun showCompleteTransaction()

    /**
     * Navigates to `Receipt`
     * @see ReceiptScreen
     */
    fun showReceipt(fromError: Boolean = false)
}
