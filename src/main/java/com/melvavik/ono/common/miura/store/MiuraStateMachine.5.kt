package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.bluetooth.enums.BluetoothBondState
import com.melvavik.ono.common.bluetooth.store.BluetoothActions
import com.melvavik.ono.common.miura.OnoMiuraStatusMessages
import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionError
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionStep
import com.melvavik.ono.common.miura.service.update.UpdateUtils
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.TerminalCommands.ConnectTerminal
import com.melvavik.ono.common.modules.terminal.TerminalCommands.DisconnectTerminal
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TerminalInfo
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.TransactionCommands.StartTransaction
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.models.Cancelled
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.modules.transaction.models.TimedOut
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages.Error
import com.melvavik.ono.common.utils.Messages.Internal

/**
 * Reducer for Miura terminal events. Each handler returns a new state copy plus the actions and
 * commands to trigger, and never changes the incoming state.
 */
object MiuraStateMachine : StateMachine<MiuraStateMachine.MiuraData> {

    private fun terminalInfo(state: MiuraData): TerminalInfo {
        val versionsMap =
            UpdateUtils.getVersionsMap(
                state.connectionData.miuraOS,
                state.connectionData.miuraMPI,
                state.connectionData.accessory,
                state.connectionData.pedConfig
            )

        // Prefer the accessory model number, otherwise derive the model from the device capabilities
        val model =
            state.connectionData.accessory?.modelNumber
                ?: state.connectionData.deviceCapabilities?.let { terminalModel(it) }

        // A missing battery status counts as not charging. Any positive chargingStatus counts as
        // charging.
        val isCharging = (state.connectionData.batteryStatus?.chargingStatus ?: 0) > 0
        val batteryLevel = state.connectionData.batteryStatus?.batteryLevel

        val details =
            mapOf(
                "accessory" to state.connectionData.accessory?.asMap(),
                "p2peStatus" to state.connectionData.p2peStatus?.asMap(),
                "connectionStatus" to state.connectionData.connectionStatus,
                "batteryStatus" to state.connectionData.batteryStatus?.asMap(),
                "deviceCapabilities" to state.connectionData.deviceCapabilities?.map { it.asMap() }
            )

        // The MPI version fills two fields. The last argument is true when the emv.cfg version
        // fails the required-version check.
        return TerminalInfo(
            null,
            model,
            versionsMap["miuraMPI"],
            versionsMap["miuraOS"],
            isCharging,
            batteryLevel,
            versionsMap["miuraMPI"],
            null,
            versionsMap["emv.cfg"],
            versionsMap,
            details,
            !OnoMiuraUtils.hasRequiredOnoEmvConfigVersion(versionsMap["emv.cfg"])
        )
    }

    private fun hardResetFromBadState(
        state: MiuraData,
        error: ErrorDetails,
    ): StateMachineResult<MiuraData> {
        // The same error action is sent with mustAbortOnCardMachine set to true. The first list
        // also disconnects the terminal, and the second only reports the error.
        val errorOccurred = TransactionActions.TransactionErrorOccurred(error, Manufacturer.MIURA, true)

        return StateMachineResult(
            state = state.copy(transactionData = null),
            triggered = listOf(
                MiuraCommands.HardReset(
                    listOf<Action>(errorOccurred, MiuraCommands.DisconnectTerminal()),
                    listOf(errorOccurred)
                )
            )
        )
    }

    private fun continueStartFallbackTransaction(
        state: MiuraData,
        action: MiuraActions.ContinueInitialization,
    ): StateMachineResult<MiuraData> {
        // Restarting needs the stored amount, currency and card mode. Without them the restart is
        // reported as a transaction error.
        val transactionData =
            state.transactionData
                ?: return transactionError(
                    state,
                    TransactionErrorDetails.TransactionInfoMissing("New transaction initialization failed after aborting the old transaction because the MiuraTransactionData is NULL")
                )

        // State is left as is. The restart reuses the stored transaction's parameters.
        return StateMachineResult(
            state = state,
            triggered = listOf(
                MiuraActions.StartTransaction(
                    transactionData.transactionAmount,
                    transactionData.transactionCurrency,
                    transactionData.cardAskingMode
                )
            )
        )
    }

    private fun startTransaction(
        state: MiuraData,
        action: StartTransaction,
    ): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal ->
            startTransactionTerminal(state, action, terminal)
        }

    private fun startMiuraTransaction(
        state: MiuraData,
        action: MiuraActions.StartTransaction,
    ): StateMachineResult<MiuraData> {
        // Abort only when the running transaction sits at a step that needs aborting and its mode
        // is not swipe-only. With no running transaction this is false.
        val shouldAbortCurrentTransaction =
            state.transactionData?.let { transactionData ->
                OnoMiuraTransactionStep.mustAbortForStep(transactionData.transactionStep)
                    && !transactionData.cardAskingMode.isSwipeOnly // Don't abort if already in swipe-only mode
            }
                ?: false

        val transactionData =
            TransactionData(
                transactionAmount = action.transactionAmount,
                transactionCurrency = action.transactionCurrency,
                transactionStep = OnoMiuraTransactionStep.ENABLE_KEYPAD,
                cardAskingMode = action.cardPresentationMode,
                abortMode = AbortMode(shouldAbortCurrentTransaction, false)
            )

        // Clearing bluetoothDeviceConnected means a later connection failure no longer takes the
        // CONNECTION_REFUSED branch until the flag is set again.
        val newState =
            state.copy(
                connectionData = state.connectionData.copy(
                    bluetoothDeviceConnected = null
                ),
                transactionData = transactionData,
            )

        // Uses the previous transaction's data, because newState already holds the new
        // transaction. No abort is sent when the old card was presented by swipe, even if the step
        // would otherwise require one.
        val shouldAbort = shouldAbortCurrentTransaction && state.transactionData?.cardProvidedMode != PresentationMode.SWIPE
        return if (shouldAbort)
            StateMachineResult(
                state = newState,
                triggered = listOf(
                    // Abort the ongoing transaction before the new one is started
                    MiuraActions.AbortTransaction(Cancelled.BySDK(simpleName, "Cancelling the current ongoing transaction to start the new transaction"), state.transactionData?.transactionStep),
                    MiuraCommands.TransactionCompleted()
                )
            )
        else
            StateMachineResult(
                state = newState,
                triggered = listOf(
                    MiuraCommands.EnableKeypad(OnoMiuraTransactionStep.REQUEST_CARD_PRESENTATION)
                )
            )
    }

    private fun cardDataEventsEnabled(
        state: MiuraData,
        action: MiuraActions.CardDataEventsEnabled,
    ): StateMachineResult<MiuraData> =
        givenNonNullTransactionData(
            state,
            action,
            "There's no miura transaction data that can be used to process the provided action."
        ) {
            cardDataEventsEnabledTransactionData(state, it)
        }


    private fun terminalSoftwareInfo(
        state: MiuraData,
        action: MiuraActions.SoftwareInfo,
    ): StateMachineResult<MiuraData> {
        val newState =
            state.copy(
                connectionData = state.connectionData.copy(
                    miuraOS = action.miuraOS,
                    miuraMPI = action.miuraMPI
                )
            )

        // Built from newState so the versions just received are included.
        val terminalInfo = terminalInfo(newState)

        // Once connected, new software versions are just reported. During connection they are
        // accepted only at the GET_TERMINAL_SOFTWARE_INFO step, and the check runs against the old
        // state.
        return when (state.connectionData.connectionStatus) {
            MiuraConnectionStatus.CONNECTED ->
                StateMachineResult(
                    state = newState,
                    triggered = listOf(
                        TerminalActions.TerminalInfoUpdated(terminalInfo)
                    )
                )
            else ->
                givenConnectionState(state, MiuraConnectionStatus.GET_TERMINAL_SOFTWARE_INFO, action) {
                    terminalSoftwareInfoCallback(terminalInfo, state, newState)
                }
        }
    }

    private fun disconnectTerminal(
        state: MiuraData,
        action: DisconnectTerminal,
    ): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal ->
            disconnectTerminalCallback(state, terminal)
        }

    private fun connectTerminal(
        state: MiuraData,
        action: ConnectTerminal,
    ): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal ->
            connectTerminalCallback(state, action, terminal)
        }

    /**
     * A successful connection moves on to the GET_DEVICE_CAPABILITIES step.
     */
    private fun terminalConnectedSuccessfully(state: MiuraData): StateMachineResult<MiuraData> =
        StateMachineResult(
            state = state
                .updateConnectionState(MiuraConnectionStatus.GET_DEVICE_CAPABILITIES),
            triggered = listOf(
                TerminalActions.ConnectingMessageUpdated("Fetching device capabilities..."),
                MiuraCommands.GetDeviceCapabilities()
            )
        )

    private fun terminalDisconnectedSuccessfully(
        state: MiuraData,
        action: MiuraActions.TerminalDisconnected,
    ): StateMachineResult<MiuraData> =
        StateMachineResult(
            state = state
                .copy(connectionData = ConnectionData()),
            triggered = listOf(
                TerminalActions.TerminalDisconnected(
                    Manufacturer.MIURA,
                    TerminalError.Disconnected(action.errorMessage)
                ),
                MiuraCommands.UnregisterDeviceConnectionListeners()
            )
        )

    private fun connectionFailed(
        state: MiuraData,
        action: MiuraActions.TerminalConnectionFailed,
        errorMessage: String,
    ): StateMachineResult<MiuraData> =
        when (state.connectionData.connectionStatus) {
            // With no status, or one that has already failed, there is no live connection to tear
            // down, so only the listeners are unregistered. Otherwise the terminal is
            // disconnected. Both paths reset the connection data, which also drops the retry count
            // and the connecting terminal.
            null, MiuraConnectionStatus.CONNECTION_FAILED ->
                StateMachineResult(
                    state = state
                        .copy(connectionData = ConnectionData(MiuraConnectionStatus.CONNECTION_FAILED)),
                    triggered = listOf(
                        TerminalActions.ConnectionError(
                            errorMessage,
                            action.isStillPaired
                        ),
                        MiuraCommands.ClearAllMiuraCommands(errorMessage),
                        MiuraCommands.UnregisterDeviceConnectionListeners()
                    )
                )
            else ->
                StateMachineResult(
                    state = state
                        .copy(connectionData = ConnectionData(MiuraConnectionStatus.CONNECTION_FAILED)),
                    triggered = listOf(
                        TerminalActions.ConnectionError(
                            errorMessage,
                            action.isStillPaired
                        ),
                        MiuraCommands.ClearAllMiuraCommands(errorMessage),
                        MiuraCommands.DisconnectTerminal()
                    )
                )
        }

    private fun terminalConnectionFailed(
        state: MiuraData,
        action: MiuraActions.TerminalConnectionFailed,
    ): StateMachineResult<MiuraData> {
        val retries = state.connectionData.connectingRetries
        val connectingTerminal = state.connectionData.connectingTerminal

        // Retries are used up, so only the error message is chosen here. A device that reported
        // itself connected is treated as a refusal. The generic socket read timeout text is
        // replaced by CONNECT_FAILED, and any other reported message is passed through.
        return if (retries <= 0) {
            when {
                state.connectionData.bluetoothDeviceConnected == true ->
                    connectionFailed(state, action, Internal.CONNECTION_REFUSED)

                action.errorMessage != null &&
                        action.errorMessage != "read failed, socket might closed or timeout, read ret: -1" ->
                    connectionFailed(state, action, action.errorMessage)

                else -> connectionFailed(state, action, Internal.CONNECT_FAILED)
            }
        } else {
            // Retries remain. A retry needs the connecting terminal to still be set and still
            // paired. Each retry decrements the counter by one, so starting at 2 gives two more
            // ConnectTerminal attempts, and the third failure reports an error.
            when (connectingTerminal) {
                null ->
                    connectionFailed(
                        state,
                        action,
                        "${action.errorMessage}, $retries Connection Retries Available, Retry failed because the connecting terminal changed to NULL during the connection attempt"
                    )
                else ->
                    if (action.isStillPaired) {
                        StateMachineResult(
                            state = state
                                .copy(connectionData = state.connectionData.copy(connectingRetries = retries - 1)),
                            triggered = listOf(
                                MiuraCommands.ConnectTerminal(connectingTerminal)
                            )
                        )
                    } else {
                        connectionFailed(
                            state,
                            action,
                            "${action.errorMessage}, $retries Connection Retries Available, Retry failed because the connecting terminal is no longer paired"
                        )
                    }
            }
        }
    }

    /**
     * Clears the transaction. By default the error asks for an abort on the card machine as well.
     */
    private fun transactionError(
        state: MiuraData,
        errorDetails: ErrorDetails,
        mustAbortOnCardMachine: Boolean = true,
    ): StateMachineResult<MiuraData> =
        StateMachineResult(
            state = state.copy(transactionData = null),
            triggered = listOf(
                TransactionActions.TransactionErrorOccurred(errorDetails, Manufacturer.MIURA, mustAbortOnCardMachine)
            )
        )

    private fun startTransactionFailed(
        state: MiuraData,
        action: MiuraActions.StartTransactionFailed,
    ): StateMachineResult<MiuraData> =
        when (action.transactionError) {
            // A user cancel keeps the transaction data in state and only reports the cancellation.
            OnoMiuraTransactionError.CANCELLED_BY_USER ->
                StateMachineResult(
                    state,
                    triggered = listOf(
                        TransactionActions.TransactionCancelled(
                            Manufacturer.MIURA,
                            Error.TRANSACTION_CANCELLED_BY_USER.translated()
                        )
                    )
                )
            OnoMiuraTransactionError.CONTACTLESS_LIMITS_EXCEEDED,
            OnoMiuraTransactionError.UNSUPPORTED_CARD_ERROR,
            OnoMiuraTransactionError.CONTACTLESS_READ_ERROR -> {
                // An unsupported card falls back to insert only. Other contactless failures derive
                // the fallback prompt from the current presentation mode.
                val isInsertOnly = action.transactionError == OnoMiuraTransactionError.UNSUPPORTED_CARD_ERROR

                performFallback(
                    state = state,
                    reason = "NFC read failed",
                    presentationMode = PresentationMode.NFC,
                    newCardPromptMode = if (isInsertOnly) CardPromptMode.INSERT_ONLY else CardPromptMode.fallbackCardPromptMode(action.cardPresentationMode, PresentationMode.NFC)
                )
            }
            OnoMiuraTransactionError.CONTACTLESS_ABORT_BY_CARD_INSERT ->
                givenNonNullTransactionData(
                    state,
                    action,
                    OnoMiuraStatusMessages.transactionErrorButNoTransactionDataPresent(OnoMiuraTransactionError.CONTACTLESS_ABORT_BY_CARD_INSERT)
                ) { startTransactionFailedTransactionData(state, action, it) }
            // No action here, because the later card data drives the next step.
            OnoMiuraTransactionError.ABORT_BY_CARD_INSERT -> ignoredAction(
                state,
                action,
                "The CardData will trigger the right transaction step and report the state correctly."
            )
            // Timeouts are reported as a cancellation with timeout details rather than as an
            // error, and state is kept.
            OnoMiuraTransactionError.TRANSACTION_TIMEOUT, OnoMiuraTransactionError.CONTACTLESS_ABORT_TIMEOUT -> {
                val timedOutErrorDetails = TimedOut.AwaitingCard(null)

                StateMachineResult(
                    state,
                    triggered = listOf(
                        TransactionActions.TransactionCancelled(
                            Manufacturer.MIURA,
                            timedOutErrorDetails.userDescription,
                            timedOutErrorDetails
                        )
                    )
                )
            }
            else ->
                hardResetFromBadState(state, TerminalError.DeviceReset(mapOf("MiuraError" to (action.transactionError?.name ?: "Unknown"))))
        }

    private fun discoveredDevice(
        state: MiuraData,
        action: BluetoothActions.DeviceDiscovered,
    ): StateMachineResult<MiuraData> =
        when {
            // Devices that are not Miura trigger nothing.
            OnoMiuraUtils.isMiuraDevice(action.discoveredDevice) ->
                StateMachineResult(
                    state = state,
                    triggered = listOf(
                        TerminalActions.TerminalAvailable(
                            Terminal(
                                action.discoveredDevice.address,
                                OnoMiuraUtils.deviceSerialNumber(action.discoveredDevice),
                                Manufacturer.MIURA,
                                OnoMiuraUtils.deviceModel(action.discoveredDevice),
                                isStillPaired = action.discoveredDevice.bondState == BluetoothBondState.STATE_PAIRED
                            )
                        )
                    )
                )
            else ->
                StateMachineResult(
                    state = state
                )
        }
}
