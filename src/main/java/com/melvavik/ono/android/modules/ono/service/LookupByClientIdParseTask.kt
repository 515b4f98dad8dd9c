/*
 * A task that turns a client-id lookup response into an OnoTransactionLookupResult and hands it to
 * onComplete.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiTransactionResponseDTO
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult

internal class LookupByClientIdParseTask(
    private val onComplete: (OnoTransactionLookupResult) -> Unit,
    private val clientTransactionId: String,
    private val data: ApiTransactionResponseDTO,
    private val onError: (ErrorDetails) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Only ErrorDetails is caught, so a conversion that throws it goes to onError instead of
        // onComplete. An ErrorDetails thrown inside onComplete also lands in onError, and other
        // exceptions propagate.
        try {
            onComplete(
                OnoTransactionLookupResult.fromOnoTransactionResult(
                    clientTransactionId,
                    data.toOnoTransactionResult(clientTransactionId)
                )
            )
        } catch (throwable: ErrorDetails) {
            onError(throwable)
        }
    }
}
