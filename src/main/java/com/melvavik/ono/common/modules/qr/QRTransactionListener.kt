package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails

/**
 * Implemented by the integrating app. QRTransactionListenerHandler invokes each callback on the
 * main thread.
 */
interface QRTransactionListener {
    /**
     * Called when the QR code should be presented to the user.
     */
    fun presentQrCode(qrCode: String, transaction: QRTransaction)

    /**
     * Called when a transaction is complete or has failed.
     */
    fun qrTransactionCompleted(transaction: QRTransaction)

    /**
     * Called if a transaction cannot be started.  The error contains some additional details.
     */
    fun qrTransactionStartFailed(error: ErrorDetails)

    /**
     * Called whenever a QRTransaction state has changed.
     */
    fun qrTransactionUpdated(transaction: QRTransaction?)
}
