/*
 * Wraps a failed rejection action from either the client-id path or the switch-id path, copying
 * its id, error details and retry flag.
 */
package com.melvavik.ono.common.modules.qr.models

import com.melvavik.ono.common.modules.qr.QRTransactionActions
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.store.Action

internal data class QrRejectionFailure(
    override val transactionId: String,
    override val isByClientId: Boolean,
    val action: Action,
    val errorDetails: ErrorDetails,
    val isRetryableFailure: Boolean
) : AQrRejectionResult() {
    /**
     * Rejection by client id: the client transaction id becomes transactionId and isByClientId is
     * true.
     */
    constructor(rejectedByCidAction: QRTransactionActions.TransactionRejectionByIdFailed) : this(
        transactionId = rejectedByCidAction.clientTransactionId,
        isByClientId = true,
        action = rejectedByCidAction,
        errorDetails = rejectedByCidAction.errorDetails,
        isRetryableFailure = rejectedByCidAction.hasRetryableError()
    )


    /**
     * Rejection by QR info: the switch transaction id is stored, so isForDifferentTransaction
     * compares it against the transaction's switch id.
     */
    constructor(rejectedByQrInfoAction: QRTransactionActions.TransactionRejectionFailed) : this(
        transactionId = rejectedByQrInfoAction.switchTransactionId,
        isByClientId = false,
        action = rejectedByQrInfoAction,
        errorDetails = rejectedByQrInfoAction.errorDetails,
        isRetryableFailure = rejectedByQrInfoAction.hasRetryableError()
    )
}
