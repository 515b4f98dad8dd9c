/*
 * Sends a refund for a charge body through the given API interface and passes the reply to the
 * refund success or failure handler, each of which dispatches an action through the service.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody

internal class RefundTransactionCall(
    private val chargeTransactionBody: OnoChargeTransactionBody,
    private val bin: String?,
    private val includeReceiptInfo: Boolean,
    private val service: OnoApiService
) : Function1<OnoApiInterface, Unit> {
    override fun invoke(apiInterface: OnoApiInterface) {
        // The client transaction id goes in both as a separate argument and inside the body, and
        // the key list given to call names "transactionId", the same key the failure handler reads
        // from the error map.
        apiInterface.postRefundTransaction(
            chargeTransactionBody.clientTransactionId,
            chargeTransactionBody,
            bin,
            includeReceiptInfo
        ).call(
            RefundSuccessHandler(service, chargeTransactionBody, includeReceiptInfo),
            RefundFailureHandler(service, chargeTransactionBody, includeReceiptInfo),
            listOf("transactionId")
        )
    }
}
