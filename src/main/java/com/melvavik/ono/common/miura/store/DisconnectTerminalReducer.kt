/*
 * Begins a disconnect by marking the connection as DISCONNECTING and emitting the Miura disconnect
 * command with a progress message.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.store.StateMachineResult

internal class DisconnectTerminalReducer(private val state: MiuraData) : (Terminal) -> StateMachineResult<MiuraData> {

    override fun invoke(terminal: Terminal): StateMachineResult<MiuraData> {
        // Only connectionStatus changes. The connecting terminal and the other connection fields
        // are kept through copy, and the terminal argument is not used.
        return StateMachineResult(
            state.copy(connectionData = state.connectionData.copy(connectionStatus = MiuraConnectionStatus.DISCONNECTING)),
            listOf(
                MiuraCommands.DisconnectTerminal(),
                TerminalActions.ConnectingMessageUpdated("Disconnecting..."),
            ),
        )
    }
}
