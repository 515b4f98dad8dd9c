package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.models.TerminalInfo
import com.melvavik.ono.common.store.StateMachineResult

internal class TerminalSoftwareInfoHandler(
        private val updatedTerminalInfo: TerminalInfo,
        private val state: MiuraData,
        private val updatedState: MiuraData
) : () -> StateMachineResult<MiuraData> {
    override fun invoke(): StateMachineResult<MiuraData> {
        // A missing P2PE status counts as not ready.
        val p2peReady = state.connectionData.p2peStatus?.isReadyForTransacting ?: false

        // A forced upgrade check or a P2PE-ready terminal reports as connected; otherwise key injection starts
        val connected = updatedTerminalInfo.forceUpgradeCheck || p2peReady

        // The status becomes CONNECTED in both outcomes, and status checks
        // restart either way. Only the last command differs: TerminalConnected or InitiateRki.
        return StateMachineResult(
                updatedState = updatedState.copy(
                        connectionData = updatedState.connectionData.copy(
                                connectionStatus = MiuraConnectionStatus.CONNECTED
                        )
                ),
                commands = listOf(
                        TerminalActions.TerminalInfoUpdated(updatedTerminalInfo),
                        MiuraActions.RestartTerminalStatusChecks(),
                        if (connected) TerminalActions.TerminalConnected() else TerminalActions.InitiateRki()
                )
        )
    }
}
