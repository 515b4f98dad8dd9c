/*
 * Records the battery status reported by the reader and moves the connection sequence to the
 * software-info step. It sets connectionStatus to GET_TERMINAL_SOFTWARE_INFO and stores
 * action.batteryStatus. It then emits a progress message followed by GetTerminalSoftwareInfo. This
 * step follows the PED config handler, which requests the battery status.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.store.StateMachineResult

internal class TerminalBatteryStatusHandler(
        private val state: MiuraData,
        private val action: MiuraActions.BatteryStatusInfo
) : () -> StateMachineResult<MiuraData> {
    override fun invoke(): StateMachineResult<MiuraData> {
        return StateMachineResult(
                updatedState = state.copy(
                        connectionData = state.connectionData.copy(
                                connectionStatus = MiuraConnectionStatus.GET_TERMINAL_SOFTWARE_INFO,
                                batteryStatus = action.batteryStatus
                        )
                ),
                commands = listOf(
                        TerminalActions.ConnectingMessageUpdated("Checking Software Info"),
                        MiuraCommands.GetTerminalSoftwareInfo()
                )
        )
    }
}
