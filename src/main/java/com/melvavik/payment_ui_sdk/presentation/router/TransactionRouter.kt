package com.melvavik.payment_ui_sdk.presentation.router

import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType

/**
 * Routes from transaction setup through tip, processing, auth retry, signature, completion and
 * receipt. showStartTransaction and showTerminalTip need the terminal type. isInTransactionScreen
 * lets callers test whether one of these screens is active.
 */
interface TransactionRouter : Router {

    /**
     * Navigates to `StartTransaction`.
     * @param type Terminal Type.
     * @see SetUpTransactionScreen
     */
    fun showStartTransaction(type: TerminalType?)

    /**
     * Navigates to `TerminalTip`.
     * @param type Terminal Type.
     * @see TerminalTipScreen
     */
    fun showTerminalTip(type: TerminalType?)

    /**
     * Navigates to `ProcessingTransaction`.
     * @see ProcessingTransaction
     */
    fun showProcessingTransaction()

    /**
     * Navigates to `RetryAuth`.
     * @see RetryAuth
     */
    fun showRetryAuth()

    /**
     * Navigates to `TransactionWarning`.
     * @see TransactionWarning
     */
    fun showTransactionWarning()

    /**
     * Navigates to `Signature`.
     * @see Signature
     */
    fun showSignature()

    /**
     * Navigates to `CompleteTransaction`.
     * @see CompleteTransaction
     */
    fun showCompleteTransaction()

    /**
     * Navigates to `QRTransaction`.
     * @see QrTransactionScreen
     */
    fun showQRTransaction()

    /**
     * Navigates to `Receipt`
     * @see ReceiptScreen
     */
    fun showReceipt(fromError: Boolean = false)

    /**
     * Navigates to `LocationInstruction`
     * @see LocationInstruction
     */
    fun showLocationInstruction()

    /**
     * Determines whether the active screen is in TransactionScreen.
     * @return true if the current screen is in the list of transactionScreen
     */
    fun isInTransactionScreen(): Boolean
}
