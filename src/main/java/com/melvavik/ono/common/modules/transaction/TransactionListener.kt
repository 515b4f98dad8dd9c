package com.melvavik.ono.common.modules.transaction

import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Transaction

/**
 * @property transactionUpdated Called any time there is an update to a transaction
 *
 */
interface TransactionListener {

    /**
     * TransactionListenerHandler calls this on the main thread with the sanitized transaction. The
     * transaction is null when the store holds no current transaction.
     */
    fun transactionUpdated(transaction: Transaction?)

    /**
     * Transaction completed successfully
     *
     */
    fun transactionCompleted(transaction: Transaction)

    /**
     * Transaction requires signature of the cardholder
     *
     */
    fun transactionRequiresSignature(transaction: Transaction)

    /**
     * Transaction is waiting for the user to retry or reject it
     *
     */
    fun transactionWaitingForRetryOrReject(transaction: Transaction, message: String)

    /**
     * Prompt that the transaction will be reversed or refunded
     *
     */
    fun transactionWillReverseOrRefundedPrompt(message: String)

    /**
     * Transaction card type requires selection by card holder
     *
     */
    fun transactionRequiresEMVSelection(transaction: Transaction?, emvApplicationsList: List<String>?)

    /**
     * Transaction could not be started
     */
    fun startTransactionFailed(errorDetails: ErrorDetails)
}
