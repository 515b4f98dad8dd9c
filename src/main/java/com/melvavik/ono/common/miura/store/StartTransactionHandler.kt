/*
 * Forwards a StartTransaction command from the transaction module into the Miura store as a
 * MiuraActions.StartTransaction action. It passes the transaction and the card presentation mode
 * through as they are. The state is returned unchanged and the terminal argument is not read.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.TransactionCommands
import com.melvavik.ono.common.store.StateMachineResult

internal class StartTransactionHandler(
        private val state: MiuraData,
        private val action: TransactionCommands.StartTransaction
) : (Terminal) -> StateMachineResult<MiuraData> {

    override fun invoke(terminal: Terminal): StateMachineResult<MiuraData> {
        return StateMachineResult(
                updatedState = state,
                commands = listOf(
                        MiuraActions.StartTransaction(
                                action.transaction,
                                action.cardPresentationMode
                        )
                )
        )
    }
}
