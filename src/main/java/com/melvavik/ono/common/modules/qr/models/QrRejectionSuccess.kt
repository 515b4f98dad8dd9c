/*
 * Records a successful rejection action with the id it rejected, using the same two id forms as
 * the failure results.
 */
package com.melvavik.ono.common.modules.qr.models

import com.melvavik.ono.common.modules.qr.QRTransactionActions
import com.melvavik.ono.common.store.Action

internal data class QrRejectionSuccess(
    val action: Action,
    override val transactionId: String,
    override val isByClientId: Boolean
) : AQrRejectionResult() {

    /**
     * The client-id path sets isByClientId to true.
     */
    constructor(rejectedByCidAction: QRTransactionActions.TransactionRejectedById) : this(
        action = rejectedByCidAction,
        transactionId = rejectedByCidAction.clientTransactionId,
        isByClientId = true
    )

    /**
     * The switch-id path is later matched against switchTransactionId.
     */
    constructor(rejectedByQrInfoAction: QRTransactionActions.TransactionRejected) : this(
        action = rejectedByQrInfoAction,
        transactionId = rejectedByQrInfoAction.switchTransactionId,
        isByClientId = false
    )

}
