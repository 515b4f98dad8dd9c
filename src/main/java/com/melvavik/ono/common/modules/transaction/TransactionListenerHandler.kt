/*
 * Sits between the transaction store and the client's TransactionListener. It implements the same
 * interface, logs each event, and forwards the event to the registered listener inside
 * dispatchOnMain, running transactions through sanitizeTransaction first. storeListeners connects
 * store updates to these callbacks: one listener watches the whole transaction and the other
 * watches its clientTransactionId. The client listener is optional and can be replaced at any time
 * through setListener. When none is set, events are still logged but then dropped.
 */
package com.melvavik.ono.common.modules.transaction

import com.melvavik.ono.common.dispatchOnMain
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.store.StoreListener

internal class TransactionListenerHandler : TransactionListener {
    private val TAG = "OnoSDK> Transaction> Listener>"

    /**
     * Read inside each dispatched block. The event therefore goes to whichever listener is set
     * when the block runs, not the one set when the event was raised.
     */
    private var listener: TransactionListener? = null

    fun setListener(listener: TransactionListener?) {
        this.listener = listener
    }

    /**
     * Each StoreListener pairs a fetchData selector over the state machine's transaction with a
     * callback that receives the selected value, which is why the values are cast back to their
     * expected types.
     */
    val storeListeners = listOf(
        StoreListener(fetchData = { TransactionStateMachine.getTransaction(it) }) {
            transactionUpdated(it as Transaction?)
        },
        StoreListener(fetchData = { TransactionStateMachine.getTransaction(it)?.clientTransactionId }) {
            transactionIdUpdated(it as String?)
        }
    )

    override fun transactionUpdated(transaction: Transaction?) {
        Logger.d(TAG, "transactionUpdated : ${transaction?.clientTransactionId}")
        dispatchOnMain {
            listener?.transactionUpdated(transaction?.sanitizeTransaction())
        }
    }

    override fun transactionCompleted(transaction: Transaction) {
        Logger.d(TAG, "transactionCompleted : ${transaction.clientTransactionId}")
        dispatchOnMain {
            listener?.transactionCompleted(transaction.sanitizeTransaction())
        }
    }

    override fun transactionRequiresSignature(transaction: Transaction) {
        Logger.d(TAG, "transactionRequiresSignature : ${transaction.clientTransactionId}")
        dispatchOnMain {
            listener?.transactionRequiresSignature(transaction.sanitizeTransaction())
        }
    }

    override fun transactionWaitingForRetryOrReject(transaction: Transaction, message: String) {
        Logger.d(TAG, "transactionWaitingForRetryOrReject : ${transaction.clientTransactionId}")
        dispatchOnMain {
            listener?.transactionWaitingForRetryOrReject(transaction.sanitizeTransaction(), message)
        }
    }

    override fun transactionWillReverseOrRefundedPrompt(message: String) {
        Logger.d(TAG, "transactionWillBeReverseOrRefundedPrompt : $message")
        dispatchOnMain {
            listener?.transactionWillReverseOrRefundedPrompt(message)
        }
    }

    override fun transactionRequiresEMVSelection(transaction: Transaction?, emvApplicationsList: List<String>?) {
        Logger.d(TAG, "transactionRequiresEMVSelection : emvOptions - $emvApplicationsList")
        dispatchOnMain {
            listener?.transactionRequiresEMVSelection(transaction?.sanitizeTransaction(), emvApplicationsList)
        }
    }

    override fun startTransactionFailed(errorDetails: ErrorDetails) {
        Logger.d(TAG, "startTransactionFailed : ${errorDetails.userDescription}")
        dispatchOnMain {
            listener?.startTransactionFailed(errorDetails)
        }
    }

    /**
     * The id is not forwarded to the client. A non-null id is only passed to
     * Logger.setClientBillIdentifier, and a null id triggers nothing beyond the log line.
     */
    private fun transactionIdUpdated(transactionId: String?) {
        Logger.d(TAG, "transactionIdUpdated : $transactionId")
        transactionId?.let { Logger.setClientBillIdentifier(it) }
    }
}
