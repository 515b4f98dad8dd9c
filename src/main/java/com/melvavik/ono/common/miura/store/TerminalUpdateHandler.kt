/*
 * Turns a PerformUpdate terminal command into a single Miura PerformUpdate command. It pairs the
 * available update from the action with the miuraOS value held in connectionData. The state is
 * returned unchanged and the terminal argument is not read.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.TerminalCommands
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.store.StateMachineResult

internal class TerminalUpdateHandler(
        private val state: MiuraData,
        private val action: TerminalCommands.PerformUpdate
) : (Terminal) -> StateMachineResult<MiuraData> {

    override fun invoke(terminal: Terminal): StateMachineResult<MiuraData> {
        return StateMachineResult(
                state,
                listOf(
                        MiuraCommands.PerformUpdate(action.availableUpdate, state.connectionData.miuraOS)
                )
        )
    }
}
