/*
 * A rejection result names its transaction by either client id or switch id.
 */
package com.melvavik.ono.common.modules.qr.models

internal sealed class AQrRejectionResult {
    abstract val isByClientId: Boolean
    abstract val transactionId: String

    /**
     * A null switchTransactionId never equals transactionId, so it counts as a different
     * transaction.
     */
    fun isForDifferentTransaction(qrTransaction: QRTransaction) =
        if (isByClientId) {
            transactionId != qrTransaction.clientTransactionId
        } else {
            transactionId != qrTransaction.switchTransactionId
        }
}
