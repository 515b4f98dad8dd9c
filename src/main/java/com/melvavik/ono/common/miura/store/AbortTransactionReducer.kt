/*
 * Handles an abort-transaction command by resetting the stored abort mode and emitting one Miura
 * abort action. The terminal argument is not read.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.store.MiuraStateMachine.AbortMode
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.TransactionCommands
import com.melvavik.ono.common.store.StateMachineResult

internal class AbortTransactionReducer(private val state: MiuraData, private val action: TransactionCommands.AbortTransaction) :
    (Terminal) -> StateMachineResult<MiuraData> {

    override fun invoke(terminal: Terminal):
        StateMachineResult<MiuraData> {
        // If transactionData is null, it stays null, and the emitted action then carries a null
        // transaction step next to the command's error details. Otherwise only abortMode changes.
        return StateMachineResult(
            state.copy(transactionData = state.transactionData?.copy(abortMode = AbortMode(false, false))),
            listOf(MiuraActions.AbortTransaction(action.errorDetails, state.transactionData?.transactionStep)),
        )
    }
}
