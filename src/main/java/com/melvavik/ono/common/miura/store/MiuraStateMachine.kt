package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.bluetooth.enums.BluetoothState
import com.melvavik.ono.common.bluetooth.store.BluetoothActions
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.miura.OnoMiuraStatusMessages
import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.TerminalCommands
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.TransactionCommands
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.queue.QueueActions
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.store.StoreData

/**
 * This is a reducer for the Miura terminal. Each handler returns the possibly updated MiuraData
 * together with the follow-up actions or commands to dispatch. Handlers that only log or drop an
 * action return the state unchanged and an empty follow-up list.
 */
object MiuraStateMachine : StateMachine<MiuraStateMachine.MiuraData> {
    val tag = OnoMiuraUtils.loggingTag("MiuraStateMachine")
    override val name = "Miura"

    override val initialState = MiuraData()

    /**
     * Actions are dispatched by type. Any type not listed falls through to unhandledAction, which
     * decides whether it matters in the current transaction or connection phase.
     */
    override fun consumeAction(storeData: StoreData, action: Action): StateMachineResult<MiuraData> {
        val state = castStoreData(storeData)
        return when (action) {
            is BluetoothActions.StateChanged -> bluetoothStateChanged(state, action)
            is BluetoothActions.DeviceDiscovered -> discoveredDevice(state, action)
            is BluetoothActions.DevicePaired -> devicePaired(state, action)
            is BluetoothActions.DevicePairingFailed -> devicePairingFailed(state, action)
            is BluetoothActions.DeviceIsPairing -> deviceBondChanged(state, action)
            is BluetoothActions.DeviceConnected -> deviceConnected(state, action)
            is BluetoothActions.UnpairingDevice -> deviceUnpairing(state, action)
            is TerminalCommands.PairTerminal -> pairingTerminal(state, action)
            is TerminalCommands.ConnectTerminal -> connectTerminal(state, action)
            is TerminalCommands.DisconnectTerminal -> disconnectTerminal(state, action)
            is MiuraActions.TerminalConnected -> terminalConnectedSuccessfully(state)
            is MiuraActions.TerminalDisconnected -> terminalDisconnectedSuccessfully(state, action)
            is MiuraActions.TerminalConnectionFailed -> terminalConnectionFailed(state, action)
            is MiuraActions.RestartTerminalStatusChecks -> restartTerminalStatusChecks(state)
            is TerminalCommands.TerminalConsideredIdle -> idleTerminal(state, action)
            is TerminalActions.SetTerminalConfig -> setTerminalConfig(state, action)
            is TerminalCommands.PerformUpdate -> terminalUpdate(state, action)
            is TerminalActions.UpdateTerminalInfo -> updateTerminalInfo(state, action)
            is MiuraActions.KeyPressed -> keyPressed(state, action)
            is MiuraActions.KeypadStatus -> keypadStatus(state, action)
            is MiuraActions.CardData -> handleCardDataEvent(state, action)
            is MiuraActions.CardDataEventsEnabled -> cardDataEventsEnabled(state, action)
            is MiuraActions.ProcessTransactionCardData -> processTransactionCardData(state, action)
            is MiuraActions.DeviceStatusChange -> deviceStatusChanged(state, action)
            is MiuraActions.TextDisplayedSuccessfully -> textDisplayedSuccessfully(state, action)
            is MiuraActions.TextDisplayFailed -> textDisplayFailed(state, action)
            is TerminalCommands.GetKeyCheckValues -> handleGetKeyCheckValues(state, action)
            is TerminalCommands.GetRkiData -> getP2PEFiles(state, action)
            is MiuraActions.RkiFiles -> processRkiFiles(state, action)
            is TerminalCommands.ProcessRkiServerResponse -> injectKeys(state, action)
            is MiuraActions.KeyInjectionSuccessful -> successKeyInjection(state)
            is TerminalCommands.RkiError -> handleRkiError(state, action)
            is MiuraActions.DeviceCapabilities -> terminalDeviceCapabilities(state, action)
            is MiuraActions.GetDeviceCapabilitiesFailed -> terminalDeviceCapabilitiesFailed(state)
            is MiuraActions.P2PEStatusInfo -> terminalP2PEStatus(state, action)
            is MiuraActions.PEDConfigInfo -> terminalPEDConfig(state, action)
            is MiuraActions.BatteryStatusInfo -> terminalBatteryStatus(state, action)
            is MiuraActions.GetBatteryStatusFailed -> terminalBatteryStatusFailed(state, action)
            is MiuraActions.SoftwareInfo -> terminalSoftwareInfo(state, action)
            is MiuraActions.GettingFileFromPed -> gettingFileFromPed(state, action)
            is MiuraActions.GetFileProgress -> readingFileFromCardMachineProgress(state, action)
            is MiuraActions.WritingFileToPed -> startWritingFileToCardMachine(state, action)
            is TransactionCommands.AbortTransaction -> abortTransaction(state, action)
            is MiuraActions.AbortTransaction -> abortMiuraTransaction(state, action)
            is MiuraActions.TransactionAborted -> transactionAborted(state)
            is MiuraActions.UnableToAbortTransaction -> unableToAbort(state, action)
            is TerminalCommands.RequestTipAmount -> doYouWantToTip(state, action)
            is TerminalCommands.AbortTipEntry -> abortTippingProcess(state, action)
            is MiuraActions.TipAmountEntered -> tipAmountProvided(state, action)
            is MiuraActions.TipRequestAborted -> tipEntryFailed(state, action)
            is TransactionCommands.StartTransaction -> startTransaction(state, action)
            is MiuraActions.StartTransaction -> startMiuraTransaction(state, action)
            is MiuraActions.StartTransactionFailed -> startTransactionFailed(state, action)
            is MiuraActions.AwaitingCard -> awaitingCardPresentation(state, action)
            is MiuraActions.ContinueInitialization -> continueStartFallbackTransaction(state, action)
            is MiuraActions.CardSwiped -> cardSwiped(state, action)
            is MiuraActions.CardTapped -> cardTapped(state, action)
            is MiuraActions.CardInserted -> cardInserted(state, action)
            is MiuraActions.EmvFailed -> emvFailed(state, action)
            is MiuraActions.PinDataProvided -> pinDataProvided(state, action)
            is MiuraActions.PinEntryCancelledOrTimeout -> pinEntryCancelled(state, action)
            is TransactionCommands.SubmitArpc -> processArpc(state, action)
            is MiuraActions.ArpcFailed -> arpcProcessingFailed(state, action)
            is MiuraActions.ArpcProcessResult -> processFinalization(state, action)
            is TransactionCommands.SignatureRequired -> signatureRequired(state, action)
            is TransactionCommands.SubmitSignature -> processingSignature(state, action)
            is TransactionCommands.TransactionCompleted -> transactionCompleted(state, action)
            is MiuraActions.AsyncProcessException -> handleAsyncException(state, action)
            is MiuraActions.MiuraStartTimeout -> actionStayedUnstarted(state, action)
            is MiuraActions.MiuraExecutionTimeout -> miuraCommandExecutionTimeout(state, action)
            is MiuraActions.UnknownKeyPressed -> ignoredAction(state, action)
            is QueueActions.StartTimeout -> startTimeout(state, action)
            is QueueActions.ExecutionTimeout -> executionTimeout(state, action)
            is QueueActions.ServiceBusy -> serviceBusy(state, action)
            else -> unhandledAction(state, action)
        }
    }

    /**
     * Only STATE_OFF has an effect: it clears every queued Miura command. All other Bluetooth
     * states leave the state untouched and emit nothing.
     */
    private fun bluetoothStateChanged(state: MiuraData, action: BluetoothActions.StateChanged): StateMachineResult<MiuraData> {
        return when (action.state) {
            BluetoothState.STATE_OFF -> StateMachineResult(
                state,
                listOf(MiuraCommands.ClearAllMiuraCommands("Bluetooth turned off")),
            )
            else -> StateMachineResult(state)
        }
    }

    /**
     * An idle terminal is disconnected. The block ignores its argument and keeps the current
     * state.
     */
    private fun idleTerminal(state: MiuraData, action: TerminalCommands.TerminalConsideredIdle): StateMachineResult<MiuraData> {
        return givenIsMiuraTerminal(action.terminal, state) { _ ->
            StateMachineResult(state, listOf(MiuraCommands.DisconnectTerminal()))
        }
    }

    private fun awaitingCardPresentation(state: MiuraData, action: MiuraActions.AwaitingCard): StateMachineResult<MiuraData> {
        // This checks whether ICC card data was already captured before the reader asked for a
        // card.
        val isAlreadyTappedInserted = state.transactionData?.cardData?.isIccCardData == true
        return if (isAlreadyTappedInserted) {
            // If the asking mode still allows a tap, the prompt is ignored and only logged.
            // Otherwise the stored card data is processed at once instead of prompting again.
            if (state.transactionData?.cardAskingMode?.canTapCard() == true) {
                ignoredAction(state, action, OnoMiuraStatusMessages.STARTED_TRAN_WITH_CARD_INSERTED)
            } else {
                StateMachineResult(
                    state,
                    listOf(MiuraActions.ProcessTransactionCardData())
                )
            }
        } else {
            // With no ICC card data yet, the prompt and its message are passed on to the
            // transaction layer.
            StateMachineResult(
                state,
                listOf(TransactionActions.AwaitingCard(action.message))
            )
        }
    }

    /**
     * Only actions declared inside MiuraActions are acted on here, matched by comparing
     * enclosingClassName with the simple class name. Any other unmatched action leaves the state
     * as it is and emits nothing.
     */
    private fun unhandledAction(state: MiuraData, action: Action): StateMachineResult<MiuraData> =
        if (action.enclosingClassName == MiuraActions::class.simpleName) {
            val transactionData = state.transactionData
            // The checks run in order, so a transaction in progress wins over a connection in
            // progress. A MiuraServiceBusy action, for example, becomes a ServiceBusy transaction
            // error that carries both the current and the attempted command names.
            when {
                transactionData != null -> {
                    when (action) {
                        is MiuraActions.MiuraStartTimeout ->
                            transactionError(state, TerminalError.Queue.StartTimeout(action.command.name))
                        is MiuraActions.MiuraExecutionTimeout ->
                            transactionError(state, TerminalError.Queue.ExecutionTimeout(action.command.name))
                        is MiuraActions.MiuraServiceBusy ->
                            transactionError(
                                state,
                                TerminalError.Queue.ServiceBusy("currentCommand=${action.currentCommand}, attemptedCommand=${action.attemptedCommand}")
                            )
                        else ->
                            transactionError(
                                state,
                                TerminalError.UnhandledAction(
                                    "Unhandled action $action occurred during transaction processing",
                                    action,
                                )
                            )
                    }
                }
                // With no transaction, an unexpected Miura action during any connecting step fails
                // the connection instead of leaving it waiting. Outside those steps the action is
                // dropped.
                state.connectionData.connectionStatus in MiuraConnectionStatus.connectingSteps ->
                    StateMachineResult(
                        state,
                        listOf(MiuraActions.TerminalConnectionFailed("Unhandled action $action occurred during connection"))
                    )
                else ->
                    StateMachineResult(state)
            }
        } else {
            StateMachineResult(state)
        }

    /**
     * This is internal so other handlers in the module can reuse it. It logs a warning and keeps
     * the state. When fullName is null, the action's own string form is logged instead.
     */
    internal fun ignoredAction(state: MiuraData, action: Action, ignoreReason: String = "No reason specified"): StateMachineResult<MiuraData> {
        Logger.w(tag(), "Ignored action: ${action.fullName ?: action} because: $ignoreReason")
        return StateMachineResult(state)
    }

    /**
     * A failed battery read disconnects the terminal. The state itself is left as it was.
     */
    private fun terminalBatteryStatusFailed(state: MiuraData, action: MiuraActions.GetBatteryStatusFailed): StateMachineResult<MiuraData> {
        return StateMachineResult(
            state,
            listOf(MiuraCommands.DisconnectTerminal())
        )
    }

    /**
     * The whole state is logged at error level for diagnosis. No recovery command is emitted, and
     * the state is unchanged.
     */
    private fun unableToAbort(state: MiuraData, action: MiuraActions.UnableToAbortTransaction): StateMachineResult<MiuraData> {
        Logger.e(tag(), "Unable to abort the transaction, current state is:\n\t$state")
        return StateMachineResult(state)
    }
}
