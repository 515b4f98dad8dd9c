/*
 * Sends a charge request for authorization through the API passed in at invoke time, then routes
 * the outcome to AuthorizeTransactionSuccess or AuthorizeTransactionFailure. Both handlers are
 * built from the same body and receipt flag. The client transaction id is sent as the correlation
 * id and is also carried into both handlers' actions.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody

internal class AuthorizeTransactionCall(
    private val chargeTransactionBody: OnoChargeTransactionBody,
    private val bin: String?,
    private val includeReceiptInfo: Boolean,
    private val service: OnoApiService
) : (OnoApiInterface) -> Unit {

    override fun invoke(api: OnoApiInterface) {
        // The transactionId key listed in additionalParams is the same key
        // AuthorizeTransactionFailure reads from the error map.
        call(
            call = api.postChargeTransaction(
                correlationId = chargeTransactionBody.clientTransactionId,
                chargeTransactionBody = chargeTransactionBody,
                bin = bin,
                includeReceiptInfo = includeReceiptInfo
            ),
            onSuccess = AuthorizeTransactionSuccess(
                service = service,
                chargeTransactionBody = chargeTransactionBody,
                includeReceiptInfo = includeReceiptInfo
            ),
            onFailure = AuthorizeTransactionFailure(
                service = service,
                chargeTransactionBody = chargeTransactionBody,
                includeReceiptInfo = includeReceiptInfo
            ),
            additionalParams = listOf("transactionId")
        )
    }
}
