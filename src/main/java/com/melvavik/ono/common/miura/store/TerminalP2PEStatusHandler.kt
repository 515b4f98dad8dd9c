/*
 * Stores the P2PE status reported by the reader and moves the connection sequence on to the PED
 * config step. connectionStatus becomes GET_PED_CONFIG_INFO, and a progress message is followed by
 * GetPEDConfigInfo. The stored p2peStatus is later read by the software info handler to choose
 * between TerminalConnected and InitiateRki.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.store.StateMachineResult

internal class TerminalP2PEStatusHandler(
        private val state: MiuraData,
        private val action: MiuraActions.P2PEStatusInfo
) : () -> StateMachineResult<MiuraData> {
    override fun invoke(): StateMachineResult<MiuraData> {
        return StateMachineResult(
                updatedState = state.copy(
                        connectionData = state.connectionData.copy(
                                connectionStatus = MiuraConnectionStatus.GET_PED_CONFIG_INFO,
                                p2peStatus = action.p2PEStatus
                        )
                ),
                commands = listOf(
                        TerminalActions.ConnectingMessageUpdated("Checking card machine config"),
                        MiuraCommands.GetPEDConfigInfo()
                )
        )
    }
}
