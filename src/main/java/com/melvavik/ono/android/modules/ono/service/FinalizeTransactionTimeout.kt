/*
 * Dispatches OnoActions.FinalizationTimeoutReached with the transaction id, both states and the
 * finalization body captured at construction. As a no-argument function it receives nothing when
 * invoked, so everything the action needs must be supplied up front. The states it reports are
 * those held at construction, not any values current when it runs.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.transaction.enums.FinalizeState
import com.melvavik.ono.common.modules.transaction.enums.TransactionState

internal class FinalizeTransactionTimeout(
    private val service: OnoApiService,
    private val transactionId: String,
    private val transactionState: TransactionState,
    private val finalizeState: FinalizeState,
    private val finalizationBody: OnoFinalizationBody
) : () -> Unit {

    override fun invoke() {
        this.service.dispatch(
            OnoActions.FinalizationTimeoutReached(
                transactionId = this.transactionId,
                transactionState = this.transactionState,
                finalizeState = this.finalizeState,
                finalizationBody = this.finalizationBody
            )
        )
    }
}
