/*
 * Sends a transaction confirmation built from one finalization body. That body supplies the client
 * transaction id as the correlation id, its transactionId as the switch transaction id, and itself
 * as the request body. Outcomes go to ConfirmTransactionSuccess and ConfirmTransactionFailure, and
 * both report by that same switch transaction id.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody

internal class ConfirmTransactionCall(
    private val apiInterface: OnoApiInterface,
    private val confirmationFinalizationBody: OnoFinalizationBody,
    private val service: OnoApiService
) : () -> Unit {

    override fun invoke() {
        // The API instance is fixed at construction, unlike the calls that receive it in invoke.
        call(
            call = this.apiInterface.confirmTransaction(
                correlationId = this.confirmationFinalizationBody.clientTransactionId,
                switchTransactionId = this.confirmationFinalizationBody.transactionId,
                confirmationBody = this.confirmationFinalizationBody
            ),
            onSuccess = ConfirmTransactionSuccess(
                service = this.service,
                confirmationFinalizationBody = this.confirmationFinalizationBody
            ),
            onFailure = ConfirmTransactionFailure(
                service = this.service,
                confirmationFinalizationBody = this.confirmationFinalizationBody
            )
        )
    }
}
