/*
 * Asks the terminal for its key check values. It returns the state unchanged and emits only that
 * one command; the terminal argument is not read.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.store.StateMachineResult

internal class HandleGetKeyCheckValuesReducer(
    private val state: MiuraData,
) : (Terminal) -> StateMachineResult<MiuraData> {

    override fun invoke(terminal: Terminal): StateMachineResult<MiuraData> {
        return StateMachineResult(
            state,
            listOf(MiuraCommands.GetKeyCheckValues()),
        )
    }
}
