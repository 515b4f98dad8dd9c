package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.bluetooth.enums.BluetoothBondState
import com.melvavik.ono.common.bluetooth.store.BluetoothActions
import com.melvavik.ono.common.miura.OnoMiuraStatusMessages
import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.models.OnoMiuraAccessory
import com.melvavik.ono.common.miura.models.OnoMiuraBatteryStatus
import com.melvavik.ono.common.miura.models.OnoMiuraDeviceCapability
import com.melvavik.ono.common.miura.models.OnoMiuraMPI
import com.melvavik.ono.common.miura.models.OnoMiuraOS
import com.melvavik.ono.common.miura.models.OnoMiuraP2PEStatus
import com.melvavik.ono.common.miura.service.miura.MiuraCommandType
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.enums.TerminalState
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.queue.QueueActions
import com.melvavik.ono.common.queue.QueueCommand
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult

internal class MiuraStateMachine: StateMachine<MiuraStateMachine.MiuraData> {

    /**
     * Every field starts as null except connectingRetries, which starts at 3.
     */
    data class ConnectionData(
        val connectionStatus: MiuraConnectionStatus? = null,
        val connectingTerminal: Terminal? = null,
        val connectingRetries: Int = 3,
        val miuraOS: OnoMiuraOS? = null,
        val miuraMPI: OnoMiuraMPI? = null,
        val p2peStatus: OnoMiuraP2PEStatus? = null,
        val pedConfig: Map<String, String>? = null,
        val accessory: OnoMiuraAccessory? = null,
        val batteryStatus: OnoMiuraBatteryStatus? = null,
        val bluetoothInfo: Map<String, String>? = null,
        val deviceCapabilities: List<OnoMiuraDeviceCapability>? = null,
        val bluetoothDeviceConnected: Boolean? = null,
        val statusUpdateChecks: Int? = null,
    )

    private fun devicePaired(
        state: MiuraData,
        action: BluetoothActions.DevicePaired
    ): StateMachineResult<MiuraData> {
        /**
         * The address match also accepts the device this machine is connecting to even when
         * isMiuraDevice does not recognise it.
         */
        return if (
            OnoMiuraUtils.isMiuraDevice(action.pairedDevice) || state.connectionData.connectingTerminal?.address == action.pairedDevice.address
        ) {
            // State is left unchanged; the terminal is only announced through the delayed command.
            // alreadyPaired is true only when the bond state is STATE_PAIRED.
            StateMachineResult(
                newState = state,
                commands = listOf(
                    MiuraCommands.DelaySetTerminalAvailable(
                        terminal = Terminal(
                            address = action.pairedDevice.address,
                            serialNumber = OnoMiuraUtils.deviceSerialNumber(action.pairedDevice),
                            manufacturer = Manufacturer.MIURA,
                            model = TerminalModel.UNKNOWN,
                            connectionType = TerminalState.PAIRED,
                            alreadyPaired = action.pairedDevice.bondState == BluetoothBondState.STATE_PAIRED,
                        )
                    )
                )
            )
        } else {
            ignoredAction(state, action, "Unexpected device paired")
        }
    }

    private fun devicePairingFailed(
        state: MiuraData,
        action: BluetoothActions.DevicePairingFailed
    ): StateMachineResult<MiuraData> {
        return if (
            OnoMiuraUtils.isMiuraDevice(action.unpairedDevice) || state.connectionData.connectingTerminal?.address == action.unpairedDevice.address
        ) {
            // Pairing failures are reported with isBluetoothError = false, and the device's reason
            // is passed on as the error.
            StateMachineResult(
                newState = state,
                commands = listOf(
                    MiuraActions.TerminalConnectionFailed(
                        connectionError = action.reason,
                        isBluetoothError = false
                    )
                )
            )
        } else {
            ignoredAction(
                state = state,
                action = action,
                ignoreReason = "Pairing failed for an unexpected device",
            )
        }
    }

    /**
     * Returns the Miura model name given from the Hardware device capability,
     * or null when that capability is missing
     */
    internal fun terminalModel(deviceCapabilities: List<OnoMiuraDeviceCapability>): String? {
        // Only the first dash-separated part of the Hardware value is kept, and "M006" (any case)
        // is reported as "SHUTTLE". For example, "M006-x" gives "SHUTTLE" and "M010-x" gives
        // "M010". split always yields at least one element, so an empty value gives "" rather than
        // null.
        return this.getCapabilityValue(deviceCapabilities, "Hardware")
            ?.split('-')
            ?.firstOrNull()
            ?.let { (if (it.equals("M006", true)) null else it) ?: "SHUTTLE" }
    }

    private fun startTimeout(state: MiuraData, action: QueueActions.StartTimeout): StateMachineResult<MiuraData> {
        // For a Miura command this emits the timeout action and clears that command from the
        // queue. Any other command leaves state unchanged, with no ignore message.
        return if (action.queueCommand is MiuraCommandType) {
            StateMachineResult(
                newState = state,
                commands = listOf(
                    MiuraActions.MiuraStartTimeout(action.queueCommand as MiuraCommandType),
                    MiuraCommands.ClearMiuraCommand(action.actionReference as QueueCommand),
                )
            )
        } else {
            StateMachineResult(state)
        }
    }

    private fun executionTimeout(state: MiuraData, action: QueueActions.ExecutionTimeout): StateMachineResult<MiuraData> {
        return if (action.queueCommand is MiuraCommandType) {
            StateMachineResult(
                newState = state,
                commands = listOf(
                    MiuraActions.MiuraExecutionTimeout(action.queueCommand as MiuraCommandType),
                    MiuraCommands.ClearMiuraCommand(action.actionReference as QueueCommand)
                )
            )
        } else {
            StateMachineResult(state)
        }
    }

    private fun serviceBusy(state: MiuraData, action: QueueActions.ServiceBusy): StateMachineResult<MiuraData> {
        // Non-Miura busy events leave state unchanged, with no ignore message.
        return if (action.attemptedCommand is MiuraCommandType || action.currentCommand is MiuraCommandType) {
            StateMachineResult(
                newState = state,
                commands = listOf(
                    MiuraActions.MiuraServiceBusy(
                        attemptedCommand = action.attemptedCommand as MiuraCommandType,
                        currentCommand = action.currentCommand as MiuraCommandType,
                    )
                )
            )
        } else {
            StateMachineResult(state)
        }
    }

    private fun givenIsMiuraTerminal(
        terminal: Terminal?,
        state: MiuraData,
        function: (terminal: Terminal) -> StateMachineResult<MiuraData>
    ): StateMachineResult<MiuraData> {
        // A null terminal or another manufacturer returns state unchanged without logging an
        // ignore reason.
        return if (terminal != null && terminal.manufacturer == Manufacturer.MIURA)
            function(terminal)
        else
            StateMachineResult(state)
    }

    private fun givenNonNullTransactionData(
        state: MiuraData,
        action: Action,
        onNullIgnoreMessage: String,
        transactionDataFunction: (transactionData: TransactionData) -> StateMachineResult<MiuraData>
    ): StateMachineResult<MiuraData> {
        // With no transaction data, the action is ignored with the caller's message and the
        // callback never runs.
        return state.transactionData
            ?.let { transactionData -> transactionDataFunction(transactionData) }
            ?: ignoredAction(state, action, onNullIgnoreMessage)
    }

    private fun givenConnectionState(
        state: MiuraData,
        expectedState: MiuraConnectionStatus,
        action: Action,
        function: () -> StateMachineResult<MiuraData>
    ): StateMachineResult<MiuraData> {
        // A null connection status never matches a non-null expected state, so the action is
        // ignored and its reason names both the current and the expected state.
        return if (state.connectionData.connectionStatus == expectedState) {
            function()
        } else {
            ignoredAction(
                state = state,
                action = action,
                ignoreReason = OnoMiuraStatusMessages.connectingMessageIgnored(
                    currentAction = action,
                    currentState = state.connectionData.connectionStatus,
                    expectedState = expectedState
                )
            )
        }
    }
}
