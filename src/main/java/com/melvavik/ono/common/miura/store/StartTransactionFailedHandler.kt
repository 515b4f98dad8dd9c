/*
 * Decides what follows a failed transaction start from whether the transaction began with a card
 * already inserted. If it did, the state is kept and ProcessTransactionCardData is emitted. That
 * is the action type the card data handler in this package is built with. Otherwise the failure is
 * ignored with a reason.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.miura.store.MiuraStateMachine.TransactionData
import com.melvavik.ono.common.store.StateMachineResult

internal class StartTransactionFailedHandler(
        private val state: MiuraData,
        private val action: MiuraActions.StartTransactionFailed
) : (TransactionData) -> StateMachineResult<MiuraData> {

    override fun invoke(transactionData: TransactionData): StateMachineResult<MiuraData> {
        return if (transactionData.startedWithCardInserted) {
            StateMachineResult(
                    updatedState = state,
                    commands = listOf(MiuraActions.ProcessTransactionCardData())
            )
        } else {
            MiuraStateMachine.ignoredAction(
                    state,
                    action,
                    "The CardData will trigger the right transaction step and report " +
                            "the state correctly."
            )
        }
    }
}
