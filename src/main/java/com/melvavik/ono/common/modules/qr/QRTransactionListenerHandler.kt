/*
 * Relays QR transaction events to a single optional client listener: each event is logged, then
 * the callback is posted through dispatchOnMain. The store listener picks the transaction out of
 * store state with QRTransactionStateMachine.getTransaction and feeds changes into
 * qrTransactionUpdated. Events that arrive while no listener is set are only logged.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.dispatchOnMain
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.store.StoreListener

internal class QRTransactionListenerHandler: QRTransactionListener {
    /**
     * Read when each dispatched block runs, not when the event arrives, so a listener set in
     * between still receives pending events.
     */
    private var listener: QRTransactionListener? = null

    fun setListener(listener: QRTransactionListener?) {
        this.listener = listener
    }

    private val TAG = "OnoSDK> QRTransaction> Listener>"

    /**
     * The cast assumes the selector yields a QRTransaction or null; any other value would throw.
     */
    val storeListeners = listOf(
        StoreListener(
            { QRTransactionStateMachine.getTransaction(it) },
            { qrTransactionUpdated(it as QRTransaction?) }
        )
    )

    override fun qrTransactionUpdated(transaction: QRTransaction?) {
        Logger.d(TAG, "qrTransactionUpdated: ${transaction?.clientTransactionId}")
        dispatchOnMain {
            listener?.qrTransactionUpdated(transaction)
        }

    }

    override fun qrTransactionCompleted(transaction: QRTransaction) {
        Logger.d(TAG, "qrTransactionCompleted: ${transaction.clientTransactionId}")
        dispatchOnMain {
            listener?.qrTransactionCompleted(transaction)
        }
    }

    override fun presentQrCode(qrCode: String, transaction: QRTransaction) {
        Logger.d(TAG, "presentQrCode: ${transaction.clientTransactionId}")
        dispatchOnMain {
            listener?.presentQrCode(qrCode, transaction)
        }
    }

    override fun qrTransactionStartFailed(error: ErrorDetails) {
        Logger.d(TAG, "qrTransactionStartFailed : ${error.userDescription}")
        dispatchOnMain {
            listener?.qrTransactionStartFailed(error)
        }
    }
}
