/*
 * Advances the connection sequence after the PED config step. It sets connectionStatus to
 * GET_BATTERY_STATUS through updateConnectionState, then sends a progress message before
 * GetBatteryStatusInfo. The state it receives is used as passed in.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.store.StateMachineResult

internal class TerminalPEDConfigHandler(
    private val updatedState: MiuraData
) : () -> StateMachineResult<MiuraData> {
    override fun invoke(): StateMachineResult<MiuraData> {
        return StateMachineResult(
            updatedState = updatedState.updateConnectionState(MiuraConnectionStatus.GET_BATTERY_STATUS),
            commands = listOf(
                TerminalActions.ConnectingMessageUpdated("Checking Battery status"),
                MiuraCommands.GetBatteryStatusInfo()
            )
        )
    }
}
