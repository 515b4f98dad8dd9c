/*
 * Posts to the same charge endpoint as AuthorizeTransactionCall, but through an API held from
 * construction, with bin always null and no additionalParams. Success and failure go to
 * ChargeTransactionSuccess and ChargeTransactionFailure, which dispatch QR transaction actions
 * rather than Ono actions.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody

internal class ChargeTransactionCall(
    private val apiInterface: OnoApiInterface,
    private val chargeTransactionBody: OnoChargeTransactionBody,
    private val includeReceiptInfo: Boolean,
    private val service: OnoApiService
) : () -> Unit {

    override fun invoke() {
        // The request is built inside invoke, so each invocation creates a new call from the
        // stored body.
        call(
            call = this.apiInterface.postChargeTransaction(
                correlationId = this.chargeTransactionBody.clientTransactionId,
                chargeTransactionBody = this.chargeTransactionBody,
                bin = null,
                includeReceiptInfo = this.includeReceiptInfo
            ),
            onSuccess = ChargeTransactionSuccess(
                service = this.service,
                chargeTransactionBody = this.chargeTransactionBody
            ),
            onFailure = ChargeTransactionFailure(
                service = this.service,
                chargeTransactionBody = this.chargeTransactionBody,
                includeReceiptInfo = this.includeReceiptInfo
            )
        )
    }
}
