/*
 * Handles the reader's device capabilities during connection. It stores them, moves
 * connectionStatus to FETCHING_P2PE_STATUS_INFO and queues a progress message, IdleSession and
 * GetP2PEStatusInfo(false). A serial number update and a model update are added only when
 * MiuraStateMachine finds those values in the capabilities.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachineResult

internal class TerminalDeviceCapabilitiesHandler(
    private val action: MiuraActions.DeviceCapabilities,
    private val state: MiuraData
) : () -> StateMachineResult<MiuraData> {
    override fun invoke(): StateMachineResult<MiuraData> {
        // Because this is a var read-only List, each += builds a new list. The three fixed
        // commands always come first, then the serial update, then the model update.
        var commands: List<Action> = listOf(
            TerminalActions.ConnectingMessageUpdated("Checking card machine P2PE status"),
            MiuraCommands.IdleSession(),
            MiuraCommands.GetP2PEStatusInfo(false)
        )

        MiuraStateMachine.getCapabilityValue(action.deviceCapabilities, "serial")?.let { serial ->
            commands += TerminalActions.SerialNumberUpdated(serial)
        }

        MiuraStateMachine.terminalModel(action.deviceCapabilities)?.let { model ->
            commands += TerminalActions.ModelUpdated(TerminalModel.tryValueOf(model))
        }
        return StateMachineResult(
                updatedState = state.copy(
                        connectionData = state.connectionData.copy(
                                connectionStatus = MiuraConnectionStatus.FETCHING_P2PE_STATUS_INFO,
                                deviceCapabilities = action.deviceCapabilities
                        )
                ),
                commands = commands
        )
    }
}
