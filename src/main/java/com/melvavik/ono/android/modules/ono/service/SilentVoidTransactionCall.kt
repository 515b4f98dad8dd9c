/*
 * Voids a transaction through one of two endpoints, chosen by whether a switch transaction id is
 * known. Each endpoint is paired with its own success and failure handlers, and both paths
 * dispatch BackgroundVoidResult with the same transaction and attempt.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody
import com.melvavik.ono.common.modules.transaction.models.Transaction

/** An implementation for [OnoApiService.silentVoidTransaction] */
internal class SilentVoidTransactionCall(
    private val transaction: Transaction,
    private val attempt: Int,
    private val service: OnoApiService
) : (OnoApiInterface) -> Unit {
    override fun invoke(api: OnoApiInterface) {
        // The value is read once into a local so the null check smart-casts it for the else
        // branch.
        val switchId = transaction.switchTransactionId
        if (switchId == null) {
            // With no switch id, falls back to the client-id void, with the client id in both id
            // slots.
            api.voidTransactionWithClientId(
                transaction.clientTransactionId, transaction.clientTransactionId,
                OnoRejectByClientIdBody(transaction)
            ).call(
                ClientVoidSuccess(service, transaction, attempt),
                ClientVoidFailure(service, transaction, attempt)
            )
        } else {
            // With a switch id, the finalization body also carries the SDK transaction id and the
            // attempt, and its fourth field is null.
            api.voidTransaction(
                transaction.clientTransactionId, switchId,
                OnoFinalizationBody(
                    transaction.clientTransactionId, switchId, transaction.sdkTransactionId, null, attempt
                )
            ).call(
                SwitchVoidSuccess(service, transaction, attempt),
                SwitchVoidFailure(service, transaction, attempt)
            )
        }
    }

}
