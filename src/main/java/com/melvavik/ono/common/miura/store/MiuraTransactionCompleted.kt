/*
 * Turns a completed-transaction command into the next Miura state machine result. Invoking it with
 * a terminal clears the stored transaction data. It queues three actions in order: restart
 * terminal status checks, send the completion command, then display a text built from the finished
 * transaction.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.TransactionCommands
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages

internal class MiuraTransactionCompleted(
    private val action: TransactionCommands.TransactionCompleted,
    private val state: MiuraStateMachine.MiuraData
) : (Terminal) -> StateMachineResult<MiuraStateMachine.MiuraData> {
    override operator fun invoke(terminal: Terminal): StateMachineResult<MiuraStateMachine.MiuraData> =
        StateMachineResult(
            state = state.copy(transactionData = null),
            actions = listOf<Action>(
                MiuraActions.RestartTerminalStatusChecks(),
                MiuraCommands.TransactionCompleted(),
                MiuraCommands.DisplayText(
                    OnoMiuraText.transactionInState(
                        transaction = action.transaction,
                        additionalMessage = action.transaction.run {
                            // The extra message is chosen in order. An internal description
                            // exactly equal to "Card was removed" is shown as it is. Otherwise a
                            // chip transaction gets the remove-card prompt, and any other
                            // transaction gets no extra message.
                            when {
                                internalDescription == "Card was removed" -> internalDescription
                                type == PresentationMode.CHIP -> Messages.Terminal.REMOVE_CARD
                                else -> null
                            }
                        }
                    )
                )
            )
        )
}
