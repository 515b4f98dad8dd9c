/*
 * Records the terminal being paired as the connecting terminal, leaving connection status and the
 * other connection fields unchanged.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.store.StateMachineResult

internal class PairingTerminalReducer(private val state: MiuraData) : (Terminal) -> StateMachineResult<MiuraData> {

    override fun invoke(pairingTerminal: Terminal): StateMachineResult<MiuraData> {
        // No effects are passed, so this result takes StateMachineResult's default for its second
        // parameter.
        return StateMachineResult(
            state.copy(connectionData = state.connectionData.copy(connectingTerminal = pairingTerminal)),
        )
    }
}
