/*
 * Puts the terminal session into idle and restarts terminal status checks, with no change to
 * state.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.store.StateMachineResult

internal class IdleTerminalReducer(private val state: MiuraData) : (Terminal) -> StateMachineResult<MiuraData> {

    override fun invoke(terminal: Terminal): StateMachineResult<MiuraData> {
        // IdleSession is listed first, then RestartTerminalStatusChecks.
        return StateMachineResult(
            state,
            listOf(
                MiuraCommands.IdleSession(),
                MiuraActions.RestartTerminalStatusChecks(),
            ),
        )
    }
}
