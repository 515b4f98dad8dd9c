/*
 * Forwards a submitted ARPC to the terminal as a ProcessArpc command without changing state.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.TransactionCommands
import com.melvavik.ono.common.store.StateMachineResult

internal class ProcessArpcReducer(
    private val state: MiuraData,
    private val action: TransactionCommands.SubmitArpc,
) : (Terminal) -> StateMachineResult<MiuraData> {

    override fun invoke(terminal: Terminal): StateMachineResult<MiuraData> {
        // Neither the terminal argument nor the current transaction step is checked, so the
        // command is emitted at any step.
        return StateMachineResult(
            state,
            listOf(
                MiuraCommands.ProcessArpc(
                    authorizationARPC = action.authorizationARPC,
                ),
            ),
        )
    }
}
