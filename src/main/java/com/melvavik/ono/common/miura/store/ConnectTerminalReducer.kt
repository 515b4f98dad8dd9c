/*
 * Starts a terminal connection. It replaces the connection data with a CONNECTING record for the
 * command's terminal, then emits the Miura connect command and a progress message.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.store.MiuraStateMachine.ConnectionData
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.TerminalCommands
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.store.StateMachineResult

internal class ConnectTerminalReducer(private val state: MiuraData, private val action: TerminalCommands.ConnectTerminal) :
    (Terminal) -> StateMachineResult<MiuraData> {

    override fun invoke(terminal: Terminal):
        StateMachineResult<MiuraData> {
        // ConnectionData is built fresh rather than copied, so values from an earlier attempt are
        // not carried over and the retry count restarts at OnoMiuraUtils.MAX_CONNECTION_RETRIES.
        // The terminal used comes from the action, not from the invoke argument.
        return StateMachineResult(
            state.copy(
                connectionData = ConnectionData(MiuraConnectionStatus.CONNECTING, action.terminal, OnoMiuraUtils.MAX_CONNECTION_RETRIES),
            ),
            listOf(
                MiuraCommands.ConnectTerminal(action.terminal),
                TerminalActions.ConnectingMessageUpdated("Connecting..."),
            ),
        )
    }
}
