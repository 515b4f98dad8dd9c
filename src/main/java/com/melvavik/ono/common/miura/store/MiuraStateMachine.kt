package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.bluetooth.enums.BluetoothBondState
import com.melvavik.ono.common.bluetooth.enums.BluetoothState
import com.melvavik.ono.common.bluetooth.store.BluetoothActions
import com.melvavik.ono.common.bluetooth.store.BluetoothCommands
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.miura.OnoMiuraStatusMessages
import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.enums.MiuraDeviceStatus
import com.melvavik.ono.common.miura.enums.OnoMiuraButton
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionError
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionStep
import com.melvavik.ono.common.miura.models.OnoMiuraAccessory
import com.melvavik.ono.common.miura.models.OnoMiuraBatteryStatus
import com.melvavik.ono.common.miura.models.OnoMiuraCardData
import com.melvavik.ono.common.miura.models.OnoMiuraDeviceCapability
import com.melvavik.ono.common.miura.models.OnoMiuraMPI
import com.melvavik.ono.common.miura.models.OnoMiuraOS
import com.melvavik.ono.common.miura.models.OnoMiuraP2PEStatus
import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.miura.service.miura.IMiuraSDKService
import com.melvavik.ono.common.miura.service.miura.MiuraCommandType
import com.melvavik.ono.common.miura.service.update.UpdateUtils
import com.melvavik.ono.common.miura.settings.TippingSettings
import com.melvavik.ono.common.miura.store.MiuraActions.ArpcFailed
import com.melvavik.ono.common.miura.store.MiuraActions.ArpcProcessResult
import com.melvavik.ono.common.miura.store.MiuraActions.AsyncProcessException
import com.melvavik.ono.common.miura.store.MiuraActions.CardSwiped
import com.melvavik.ono.common.miura.store.MiuraActions.DeviceStatusChange
import com.melvavik.ono.common.miura.store.MiuraActions.EmvFailed
import com.melvavik.ono.common.miura.store.MiuraActions.GetBatteryStatusFailed
import com.melvavik.ono.common.miura.store.MiuraActions.GetDeviceCapabilitiesFailed
import com.melvavik.ono.common.miura.store.MiuraActions.GetP2PEStatusFailed
import com.melvavik.ono.common.miura.store.MiuraActions.PinDataProvided
import com.melvavik.ono.common.miura.store.MiuraActions.PinEntryCancelledOrTimeout
import com.melvavik.ono.common.miura.store.MiuraActions.RkiFiles
import com.melvavik.ono.common.miura.store.MiuraActions.TerminalConnectionFailed
import com.melvavik.ono.common.miura.store.MiuraActions.TerminalDisconnected
import com.melvavik.ono.common.miura.store.MiuraActions.TipRequestAborted
import com.melvavik.ono.common.miura.store.MiuraCommands.AskForPin
import com.melvavik.ono.common.miura.store.MiuraCommands.DisplayText
import com.melvavik.ono.common.miura.store.MiuraCommands.GetP2PEStatusInfo
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.models.unaryMinus
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.TerminalActions.RkiFailed
import com.melvavik.ono.common.modules.terminal.TerminalActions.RkiServerRequest
import com.melvavik.ono.common.modules.terminal.TerminalActions.RkiSuccessful
import com.melvavik.ono.common.modules.terminal.TerminalActions.TerminalInfoUpdated
import com.melvavik.ono.common.modules.terminal.TerminalCommands
import com.melvavik.ono.common.modules.terminal.TerminalCommands.ConnectTerminal
import com.melvavik.ono.common.modules.terminal.TerminalCommands.DisconnectTerminal
import com.melvavik.ono.common.modules.terminal.TerminalCommands.GetKeyCheckValues
import com.melvavik.ono.common.modules.terminal.TerminalCommands.GetRkiData
import com.melvavik.ono.common.modules.terminal.TerminalCommands.PerformUpdate
import com.melvavik.ono.common.modules.terminal.TerminalCommands.ProcessRkiServerResponse
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.enums.TerminalState
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TerminalInfo
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.models.ActivityEvent
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.TransactionActions.AuthorizationData
import com.melvavik.ono.common.modules.transaction.TransactionActions.AwaitingEMVSelection
import com.melvavik.ono.common.modules.transaction.TransactionActions.AwaitingPinEntry
import com.melvavik.ono.common.modules.transaction.TransactionActions.CardPresented
import com.melvavik.ono.common.modules.transaction.TransactionActions.ChipCardSwiped
import com.melvavik.ono.common.modules.transaction.TransactionActions.EMVAppSelectedOnReader
import com.melvavik.ono.common.modules.transaction.TransactionActions.FinalizationTLV
import com.melvavik.ono.common.modules.transaction.TransactionActions.PinDigitEntered
import com.melvavik.ono.common.modules.transaction.TransactionActions.TransactionCancelled
import com.melvavik.ono.common.modules.transaction.TransactionActions.TransactionErrorOccurred
import com.melvavik.ono.common.modules.transaction.TransactionActions.TransactionFallback
import com.melvavik.ono.common.modules.transaction.TransactionActions.TransactionProcessing
import com.melvavik.ono.common.modules.transaction.TransactionCommands
import com.melvavik.ono.common.modules.transaction.TransactionCommands.AbortTransaction
import com.melvavik.ono.common.modules.transaction.TransactionCommands.SignatureRequired
import com.melvavik.ono.common.modules.transaction.TransactionCommands.StartTransaction
import com.melvavik.ono.common.modules.transaction.TransactionCommands.SubmitArpc
import com.melvavik.ono.common.modules.transaction.TransactionCommands.SubmitSignature
import com.melvavik.ono.common.modules.transaction.TransactionCommands.TransactionCompleted
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.models.Cancelled
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.RKIError
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.modules.transaction.models.TimedOut
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails.TransactionInfoMissing
import com.melvavik.ono.common.queue.QueueActions
import com.melvavik.ono.common.queue.QueueCommand
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.store.StoreData
import com.melvavik.ono.common.utils.Messages
import com.melvavik.ono.common.utils.Messages.Error
import com.melvavik.ono.common.utils.Messages.Internal


/**
 * A singleton whose only properties are vals, so everything that changes travels in the MiuraData
 * passed in and returned by each handler.
 */
object MiuraStateMachine : StateMachine<MiuraStateMachine.MiuraData> {
    val tag = OnoMiuraUtils.loggingTag("MiuraStateMachine")
    override val name = "Miura"

    /**
     * Starts with no connection status, no connecting terminal, retries at
     * OnoMiuraUtils.MAX_CONNECTION_RETRIES, no transaction and the default tip prompt settings.
     */
    override val initialState = MiuraData()

    /**
     * Every action dispatched to the store arrives here, including actions meant for other
     * manufacturers. Each branch returns the next state together with the actions or commands to
     * dispatch next. MiuraActions.MiuraServiceBusy has no branch of its own, so it reaches
     * unhandledAction, which maps it to a queue ServiceBusy error while a transaction is active.
     */
    override fun consumeAction(storeData: StoreData, action: Action): StateMachineResult<MiuraData> {
        // The store hands in its generic StoreData; every handler below works on the MiuraData
        // produced here.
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
     * Only STATE_OFF causes work: the queued MIURA commands are cleared. Neither connection data
     * nor transaction data is reset here, and every other Bluetooth state leaves the result
     * unchanged.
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
     * An idle MIURA terminal is disconnected; a null terminal or one from another manufacturer
     * leaves state and actions untouched through givenIsMiuraTerminal.
     */
    private fun idleTerminal(state: MiuraData, action: TerminalCommands.TerminalConsideredIdle): StateMachineResult<MiuraData> {
        return givenIsMiuraTerminal(action.terminal, state) { _ ->
            StateMachineResult(state, listOf(MiuraCommands.DisconnectTerminal()))
        }
    }

    /**
     * Decides whether a new card prompt should be reported. If ICC card data is already stored,
     * the card is already in the reader, so the prompt is either ignored or the stored data is
     * processed straight away.
     */
    private fun awaitingCardPresentation(state: MiuraData, action: MiuraActions.AwaitingCard): StateMachineResult<MiuraData> {
        // The safe-call chain yields false when there is no transaction, no card data, or card
        // data that is not ICC.
        val isAlreadyTappedInserted = state.transactionData?.cardData?.isIccCardData == true
        return if (isAlreadyTappedInserted) {
            // When the prompt mode still allows a tap, the awaiting-card event is dropped with a
            // warning and no actions.
            if (state.transactionData?.cardAskingMode?.canTapCard() == true) {
                ignoredAction(state, action, OnoMiuraStatusMessages.STARTED_TRAN_WITH_CARD_INSERTED)
            } else {
                // When tapping is not allowed, ProcessTransactionCardData makes
                // ProcessTransactionCardDataHandler work on the card data already held in
                // transactionData.
                StateMachineResult(
                    state,
                    listOf(MiuraActions.ProcessTransactionCardData())
                )
            }
        } else {
            // No card yet: the message is forwarded to the transaction module as
            // TransactionActions.AwaitingCard.
            StateMachineResult(
                state,
                listOf(TransactionActions.AwaitingCard(action.message))
            )
        }
    }

    /**
     * Only actions whose enclosing class is MiuraActions can produce an error here; actions from
     * other modules fall through to an unchanged state without logging. An active transaction
     * takes priority over a connection in progress: for example, a MiuraStartTimeout for a command
     * that actionStayedUnstarted does not cover, arriving mid-transaction, clears transactionData
     * and emits TransactionErrorOccurred with TerminalError.Queue.StartTimeout carrying the
     * command name.
     */
    private fun unhandledAction(state: MiuraData, action: Action): StateMachineResult<MiuraData> =
        if (action.enclosingClassName == MiuraActions::class.simpleName) {
            val transactionData = state.transactionData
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
                // With no transaction, a stray MiuraActions action during any connecting step
                // fails the connection, which then goes through the retry logic in
                // terminalConnectionFailed.
                state.connectionData.connectionStatus in MiuraConnectionStatus.connectingSteps ->
                    StateMachineResult(
                        state,
                        listOf(MiuraActions.TerminalConnectionFailed("Unhandled action $action occurred during connection"))
                    )
                else ->
                    StateMachineResult(state)
            }
        } else {
            // Actions from other modules are expected here because every state machine receives
            // every action, so they are not logged.
            StateMachineResult(state)
        }

    /**
     * Logs a warning and returns the state unchanged with no actions. It is internal so reducer
     * classes in the module can reuse it. fullName is used when present, otherwise the action's
     * own string form.
     */
    internal fun ignoredAction(state: MiuraData, action: Action, ignoreReason: String = "No reason specified"): StateMachineResult<MiuraData> {
        Logger.w(tag(), "Ignored action: ${action.fullName ?: action} because: $ignoreReason")
        return StateMachineResult(state)
    }

    /**
     * Any failure to read the battery status disconnects the terminal; the failure reason carried
     * by the action is not used.
     */
    private fun terminalBatteryStatusFailed(state: MiuraData, action: MiuraActions.GetBatteryStatusFailed): StateMachineResult<MiuraData> {
        return StateMachineResult(
            state,
            listOf(MiuraCommands.DisconnectTerminal())
        )
    }

    /**
     * Logs the whole MiuraData at error level so the state at the failed abort can be inspected;
     * nothing else changes.
     */
    private fun unableToAbort(state: MiuraData, action: MiuraActions.UnableToAbortTransaction): StateMachineResult<MiuraData> {
        Logger.e(tag(), "Unable to abort the transaction, current state is:\n\t$state")
        return StateMachineResult(state)
    }

    // Miura state machine handlers that turn terminal, Bluetooth, tipping, keypad and
    // file-transfer actions into new state and follow-up actions.


    private fun abortTippingProcess(state: MiuraData, action: TerminalCommands.AbortTipEntry): StateMachineResult<MiuraData> {
        // Handling depends on how far the tip flow has gone. During amount entry the reader is
        // busy, so a device abort is needed; on the yes/no tip screen the request can be dropped
        // at once. Any other step, or no transaction, is a no-op.
        return when (state.transactionData?.transactionStep) {
            // abortMode is set to (false, true) so that when TransactionAborted arrives,
            // transactionAborted takes the isAbortTipping branch, clears transactionData and emits
            // TipRequestAborted. finalizeTransaction is false because no card transaction is being
            // closed.
            OnoMiuraTransactionStep.TIP_AMOUNT_ENTRY -> {
                // Have to clear all MIURA commands so the tip screen gets removed ASAP
                StateMachineResult(state.copy(transactionData = state.transactionData!!.copy(abortMode = AbortMode(false, true))),
                        listOf(MiuraCommands.ClearAllMiuraCommands(OnoMiuraStatusMessages.ABORTING_TIP_REQUEST.toString()),
                                MiuraCommands.AbortTransaction(message = OnoMiuraStatusMessages.ABORTING_TIP_REQUEST, finalizeTransaction = false)))
            }
            // No device abort is sent here: TipRequestAborted goes to tipEntryFailed, which emits
            // TerminalActions.TipRequestFailed with this reason.
            OnoMiuraTransactionStep.DO_YOU_WANT_TO_TIP_SCREEN -> {
                // Drop the transaction data and report the tip request as aborted
                StateMachineResult(state.copy(transactionData = null),
                        listOf(MiuraActions.TipRequestAborted("Tip request aborted by a merchant")))
            }
            else -> StateMachineResult(state)
        }
    }

    /**
     * Storing the terminal as connectingTerminal lets deviceConnected, deviceBondChanged,
     * deviceUnpairing, devicePaired and devicePairingFailed match later Bluetooth events to it by
     * address.
     */
    private fun pairingTerminal(state: MiuraData, action: TerminalCommands.PairTerminal): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal ->
            StateMachineResult(state.copy(connectionData = state.connectionData.copy(connectingTerminal = terminal)))
        }

    /**
     * Runs only for a MIURA update while the terminal is CONNECTED. The idle text is scheduled
     * after updateCompleteLengthSeconds * 1000 ms, which is 10000 ms with the default of 10.
     * Status checks restart, and the PED config and software info are read again; because the
     * status is CONNECTED, terminalPEDConfig and terminalSoftwareInfo answer those reads with
     * TerminalInfoUpdated.
     */
    private fun updateTerminalInfo(state: MiuraData, action: TerminalActions.UpdateTerminalInfo): StateMachineResult<MiuraData> =
        if (action.manufacturer == Manufacturer.MIURA && state.connectionData.connectionStatus == MiuraConnectionStatus.CONNECTED) {
            // Update Terminal Software Version from Miura
            StateMachineResult(
                state,
                listOf(
                    MiuraCommands.ShowIdleTextOnSchedule(state.updateCompleteLengthSeconds * 1000L),
                    MiuraActions.RestartTerminalStatusChecks(),
                    MiuraCommands.GetPEDConfigInfo(),
                    MiuraCommands.GetTerminalSoftwareInfo()
                ))
        } else {
            // A non-MIURA manufacturer, or a terminal not yet CONNECTED, gets no refresh.
            StateMachineResult(state)
        }

    /**
     * Only the terminal currently being connected is affected. Marking it unpaired stops
     * deviceBondChanged from treating a later pairing event as a re-pair of an already paired
     * device.
     */
    private fun deviceUnpairing(state: MiuraData, action: BluetoothActions.UnpairingDevice) =
        when (state.connectionData.connectingTerminal?.address) {
            action.deviceAddress -> StateMachineResult(
                state.copy(connectionData = state.connectionData.copy(
                    connectingTerminal = state.connectionData.connectingTerminal?.copy(isPaired = false))))
            else -> StateMachineResult(state)
        }

    /**
     * The flag is set only for a MIURA device whose address matches connectingTerminal. Once
     * retries are used up, terminalConnectionFailed reads it to report CONNECTION_REFUSED instead
     * of a generic failure; startMiuraTransaction resets it to null.
     */
    private fun deviceConnected(state: MiuraData, action: BluetoothActions.DeviceConnected) =
        when {
            OnoMiuraUtils.isMiuraDevice(action.device) && state.connectionData.connectingTerminal?.address == action.device.address ->
                StateMachineResult(state.copy(connectionData = state.connectionData.copy(bluetoothDeviceConnected = true)))
            else -> StateMachineResult(state)
        }

    /**
     * A pairing event for the connecting terminal while it is still recorded as paired means the
     * bond is being renewed. The handler aborts the pairing, removes the bond, and fails the
     * connection with isStillPaired false so terminalConnectionFailed does not retry.
     */
    private fun deviceBondChanged(state: MiuraData, action: BluetoothActions.DeviceIsPairing) =
        when {
            OnoMiuraUtils.isMiuraDevice(action.device) &&
                    state.connectionData.connectingTerminal?.address == action.device.address &&
                    state.connectionData.connectingTerminal?.isPaired == true ->
                StateMachineResult(state, listOf(
                    BluetoothCommands.AbortDevicePairing(action.device.address),
                    BluetoothCommands.UnpairDevice(action.device.address),
                    MiuraActions.TerminalConnectionFailed(Messages.Error.DEVICE_NOT_PAIRED, isStillPaired = false)
                ))
            else -> StateMachineResult(state)
        }

    /**
     * Reached from executionTimeout after the queue reports a MIURA command running too long.
     */
    private fun miuraCommandExecutionTimeout(state: MiuraData, action: MiuraActions.MiuraExecutionTimeout) =
        when (action.command) {
            // A connect timeout goes straight to TerminalActions.ConnectionError and skips the
            // retry path in terminalConnectionFailed.
            MiuraCommandType.CONNECT_TERMINAL ->
                StateMachineResult(state, listOf(TerminalActions.ConnectionError(
                    errorMessage = "Connection timeout")))
            // Both tip commands end the tip request through tipEntryFailed; other commands go to
            // unhandledAction, which may raise a transaction or connection error.
            MiuraCommandType.DO_YOU_WANT_TO_TIP, MiuraCommandType.TIP_AMOUNT_ENTRY ->
                StateMachineResult(state, listOf(
                    MiuraActions.TipRequestAborted("Tip request execution timed out")
                ))
            else -> unhandledAction(state, action)
        }

    /**
     * Without readable capabilities the pairing is treated as unusable. If the connecting terminal
     * is known, it is unpaired and pairing aborted before the failure is reported; otherwise only
     * the failure is reported, with the REPAIR_TERMINAL message. Both paths pass isStillPaired
     * false, so no reconnect is attempted.
     */
    private fun terminalDeviceCapabilitiesFailed(state: MiuraData): StateMachineResult<MiuraData> {
        val connectingTerminal = state.connectionData.connectingTerminal
        return if (connectingTerminal == null) {
            Logger.e(tag, "terminalDeviceCapabilitiesFailed: the connecting terminal was NULL, thus couldn't automatically unpair it.")
            StateMachineResult(state = state, commands = listOf(
                MiuraActions.TerminalConnectionFailed(errorMessage = Messages.Internal.REPAIR_TERMINAL, isStillPaired = false)
            ))
        } else {
            StateMachineResult(state = state, commands = listOf(
                BluetoothCommands.AbortDevicePairing(address = connectingTerminal.address),
                BluetoothCommands.UnpairDevice(address = connectingTerminal.address),
                MiuraActions.TerminalConnectionFailed(errorMessage = Messages.Error.DEVICE_NOT_PAIRED, isStillPaired = false)
            ))
        }
    }

    /**
     * A displayed text may carry completedTransactionData as a pair. When it does, the transaction
     * module is told the completed screen is on the reader before the idle text is scheduled to
     * replace it after clearAfterMillis.
     */
    private fun textDisplayedSuccessfully(state: MiuraData, action: MiuraActions.TextDisplayedSuccessfully) =
        when (action.shownText.completedTransactionData) {
            null ->
                StateMachineResult(state,
                        listOf(MiuraCommands.ShowIdleTextOnSchedule(action.shownText.clearAfterMillis)))
            else ->
                StateMachineResult(state, listOf(
                        TransactionActions.CompletedScreenShownOnTerminal(
                                action.shownText.completedTransactionData?.first!!,
                                action.shownText.completedTransactionData?.second!!
                        ),
                        MiuraCommands.ShowIdleTextOnSchedule(action.shownText.clearAfterMillis))
                )
        }

    /**
     * A display failure during the tip question ends the tip request; in every other step the idle
     * text is still scheduled with the failed text's clearAfterMillis.
     */
    private fun textDisplayFailed(state: MiuraData, action: MiuraActions.TextDisplayFailed) =
        when (state.transactionData?.transactionStep) {
            OnoMiuraTransactionStep.DO_YOU_WANT_TO_TIP_SCREEN -> {
                // If we didn't display the tip screen successfully, abort the tip request
                StateMachineResult(state,
                        listOf(MiuraActions.TipRequestAborted(Messages.Error.GENERIC_TIP_ERROR)))
            }
            else ->
                StateMachineResult(state,
                        listOf(MiuraCommands.ShowIdleTextOnSchedule(action.text.clearAfterMillis)))
        }

    /**
     * Reached from startTimeout when a queued MIURA command never started. A tip command that
     * never starts aborts the tip request, an IDLE_SESSION that never starts is dropped silently,
     * and others go to unhandledAction.
     */
    private fun actionStayedUnstarted(state: MiuraData, action: MiuraActions.MiuraStartTimeout) =
        when (action.command) {
            MiuraCommandType.DO_YOU_WANT_TO_TIP, MiuraCommandType.TIP_AMOUNT_ENTRY ->
                StateMachineResult(state, listOf(
                    MiuraActions.TipRequestAborted("Tip request start timed out")
                ))
            MiuraCommandType.IDLE_SESSION -> StateMachineResult(state)
            else -> unhandledAction(state, action)
        }

    /**
     * Every path that ends a tip request, including timeouts, cancel presses, keypad failures and
     * async exceptions, converges here: the transaction data is cleared and the reason is passed
     * on as TipRequestFailed.
     */
    private fun tipEntryFailed(state: MiuraData, action: MiuraActions.TipRequestAborted) =
            StateMachineResult(state.copy(transactionData = null), listOf(TerminalActions.TipRequestFailed(reason = action.reason)))

    /**
     * The meaning of the keypad result depends on the step that asked for it; in any step other
     * than the two below the result is discarded.
     */
    private fun keypadStatus(state: MiuraData, action: MiuraActions.KeypadStatus) =
        when (state.transactionData?.transactionStep) {
            OnoMiuraTransactionStep.DO_YOU_WANT_TO_TIP_SCREEN -> {
                // On the tip screen a keypad that fails to enable cannot take the yes/no answer,
                // so the tip request is aborted; success needs no further action.
                if (!action.isEnabled) {
                    StateMachineResult(state, listOf(
                        MiuraActions.TipRequestAborted("Failed to enable the Keypad")))
                } else {
                    StateMachineResult(state)
                }
            }
            // ENABLE_KEYPAD is the step set by startMiuraTransaction. Failing to enable the keypad
            // hard-resets the reader and drops the transaction; success moves on to
            // ENABLE_CARD_DATA_EVENTS, whose result CardDataEventsEnabledReducer handles.
            OnoMiuraTransactionStep.ENABLE_KEYPAD -> {
                if (!action.isEnabled)
                    hardResetFromBadState(state, TerminalError.DeviceReset(null))
                else
                    StateMachineResult(
                            // Enable DataEvents before showing TBT_PIN, so we don't miss any key events!!
                            state.copy(transactionData = state.transactionData?.copy(transactionStep = OnoMiuraTransactionStep.ENABLE_CARD_DATA_EVENTS)),
                            listOf(MiuraCommands.EnableCardDataEvents()))
            }
            else -> {
                // Not expected at this step, discard silently
                StateMachineResult(state)
            }
        }

    /**
     * Branch order matters: a missing custom configuration or another manufacturer leaves the tip
     * settings unchanged, so the !! in the last branch only runs once the first branch has ruled
     * out null.
     */
    private fun setTerminalConfig(state: MiuraData, action: TerminalActions.SetTerminalConfig) =
        when {
            action.config.customConfiguration == null -> {
                // No config to set
                StateMachineResult(state)
            }
            action.manufacturer != Manufacturer.MIURA -> {
                // Not Miura, do not apply
                StateMachineResult(state)
            }
            else -> {
                // Save terminal config to the local state
                StateMachineResult(
                        state = state.copy(tipPromptSettings = state.tipPromptSettings.updatedFromMap(action.config.customConfiguration!!)),
                        commands = listOf(ActivityTimelineActions.EventOccurred(ActivityEvent(
                                ActivityEventName.TERMINAL_SETTINGS_APPLIED,
                                "Tip settings applied",
                                "green"
                        ))))
            }
        }

    /**
     * The tip request's transaction data and prompt come from DoYouWantToTipReducer; the step is
     * then DO_YOU_WANT_TO_TIP_SCREEN, which the keypad and key handlers expect.
     */
    private fun doYouWantToTip(state: MiuraData, action: TerminalCommands.RequestTipAmount): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal ->
            val result = DoYouWantToTipReducer(state, action)(terminal)
            // The reducer's result is kept, but the step is forced to DO_YOU_WANT_TO_TIP_SCREEN.
            // If the reducer left no transaction data, the safe call keeps it null and no step is
            // set.
            StateMachineResult(result.state.copy(
                transactionData = result.state.transactionData?.copy(transactionStep = OnoMiuraTransactionStep.DO_YOU_WANT_TO_TIP_SCREEN)),
                result.actions)
        }

    /**
     * A tip of 0 re-enters amount entry instead of reporting a zero tip. For example, entering 0
     * sends AskForTipAmount again with the same prompt settings, while entering 150 emits
     * TipAmountValue(150).
     */
    private fun tipAmountProvided(state: MiuraData, action: MiuraActions.TipAmountEntered) =
        if (action.tipAmount == 0) {
            dispatchGetTipAmount(state)
        } else {
            StateMachineResult(state, listOf(TerminalActions.TipAmountValue(action.tipAmount)))
        }

    /**
     * Only cancel, accept and delete do anything; other keys are logged as ignored.
     */
    private fun keyPressed(state: MiuraData, action: MiuraActions.KeyPressed): StateMachineResult<MiuraData> =
        when (action.button) {
            OnoMiuraButton.CANCEL_BUTTON ->
                handleCancelButtonPress(state, action)
            OnoMiuraButton.ACCEPT_BUTTON ->
                handleAcceptButtonPress(state, action)
            OnoMiuraButton.DELETE_BUTTON ->
                handleDeleteButtonPress(state, action)
            else ->
                // Ignore other keys
                ignoredAction(state, action, "Unhandled miura key was pressed")
        }

    /**
     * Cancel on the tip screen means the cardholder declined to tip.
     */
    private fun handleCancelButtonPress(state: MiuraData, action: MiuraActions.KeyPressed) =
        when (state.transactionData?.transactionStep) {
            OnoMiuraTransactionStep.DO_YOU_WANT_TO_TIP_SCREEN ->
                // The cardholder declined to tip
                StateMachineResult(state, listOf(MiuraActions.TipRequestAborted("The cardholder refused to offer the tip")))
            // Once card data events are enabled, the reader's cancel key can no longer abort the
            // transaction, so the press is only logged.
            OnoMiuraTransactionStep.ENABLED_CARD_DATA_EVENTS ->
                // As soon as DataEvents have been enabled we cannot abort manually anymore
                // Silently ignore the action
                ignoredAction(state, action, "abort from the reader not allowed when authorizing the transaction")
            // A null step means there is no transaction data at all.
            null ->
                // There is nothing to cancel
                ignoredAction(state, action, "There's nothing to cancel")
            else ->
                StateMachineResult(state, listOf(MiuraActions.AbortTransaction(
                    errorDetails = Cancelled.ByTerminal(Messages.Error.TRANSACTION_CANCELLED_BY_USER.translated()),
                    transactionStep = state.transactionData?.transactionStep)))
        }

    /**
     * Accept on the tip question moves on to amount entry; in any other step it is ignored.
     */
    private fun handleAcceptButtonPress(state: MiuraData, action: MiuraActions.KeyPressed): StateMachineResult<MiuraData> =
        when (state.transactionData?.transactionStep) {
            OnoMiuraTransactionStep.DO_YOU_WANT_TO_TIP_SCREEN ->
                dispatchGetTipAmount(state)
            else ->
                ignoredAction(state, action)
        }

    /**
     * Delete is tracked only while DISPLAY_TBT_PIN is shown, and the counter never goes below
     * zero. For example, with pinEventCount 3 the count becomes 2 and PinDigitEntered(2) is
     * emitted; at 0 the press changes nothing.
     */
    private fun handleDeleteButtonPress(state: MiuraData, action: MiuraActions.KeyPressed): StateMachineResult<MiuraData> =
        when (state.transactionData?.transactionStep) {
            OnoMiuraTransactionStep.DISPLAY_TBT_PIN -> {
                // The !! cannot fail here because matching DISPLAY_TBT_PIN required non-null
                // transaction data.
                if (state.transactionData!!.pinEventCount > 0) {
                    val newPinEventCount = state.transactionData!!.pinEventCount - 1
                    StateMachineResult(
                        state.copy(transactionData = state.transactionData?.copy(pinEventCount = newPinEventCount)),
                        listOf(TransactionActions.PinDigitEntered(enteredDigits = newPinEventCount))
                    )
                } else {
                    StateMachineResult(state)
                }
            }
            else ->
                ignoredAction(state, action)
        }

    /**
     * Sets the step to TIP_AMOUNT_ENTRY so abortTippingProcess knows a device abort is needed,
     * then asks the reader for an amount using the current prompt settings. With the defaults that
     * is prompt indexes 0, 43 and 0, up to 8 integer digits, 2 fraction digits and placeholder
     * "0.00".
     */
    private fun dispatchGetTipAmount(state: MiuraData): StateMachineResult<MiuraData> =
        StateMachineResult(state.copy(
            transactionData = state.transactionData?.copy(transactionStep = OnoMiuraTransactionStep.TIP_AMOUNT_ENTRY)),
            listOf(MiuraCommands.AskForTipAmount(
                topLinePromptIndex = state.tipPromptSettings.topLinePromptIndex,
                secondLinePromptIndex = state.tipPromptSettings.secondLinePromptIndex,
                thirdLinePromptIndex = state.tipPromptSettings.thirdLinePromptIndex,
                maxNumIntDigits = state.tipPromptSettings.maxNumIntDigits,
                numFractalDigits = state.tipPromptSettings.numFractalDigits,
                numberPlaceHolder = state.tipPromptSettings.numberPlaceHolder)))

    /**
     * Only updates the connecting message; for example, fileNumber 2 of 5 shows "Getting file 2 of
     * 5 from the Card Machine".
     */
    private fun gettingFileFromPed(state: MiuraData, action: MiuraActions.GettingFileFromPed): StateMachineResult<MiuraData> {
        val message = "Getting file ${action.fileNumber} of ${action.totalNumberOfFiles} from the Card Machine"
        return StateMachineResult(
            state = state,
            commands = listOf(TerminalActions.ConnectingMessageUpdated(message = message))
        )
    }

    /**
     * Same as gettingFileFromPed but for files sent to the reader; state is untouched.
     */
    private fun startWritingFileToCardMachine(state: MiuraData, action: MiuraActions.WritingFileToPed): StateMachineResult<MiuraData> {
        val message = "Streaming file ${action.fileNumber} of ${action.totalNumberOfFiles} to the Card Machine"
        return StateMachineResult(
            state = state,
            commands = listOf(TerminalActions.ConnectingMessageUpdated(message = message))
        )
    }

    /**
     * Progress is formatted as given in the action, with no scaling or rounding applied here.
     */
    private fun readingFileFromCardMachineProgress(state: MiuraData, action: MiuraActions.GetFileProgress): StateMachineResult<MiuraData> {
        val message = "Getting file (${action.fileNumber} of ${action.totalNumberOfFiles}): ${action.fileName} " +
                "progress: ${action.progress}"
        return StateMachineResult(
            state = state,
            commands = listOf(TerminalActions.ConnectingMessageUpdated(message = message))
        )
    }

    /**
     * For a Miura terminal an RKI error shows the failure and restarts the status checks.
     */
    private fun handleRkiError(state: MiuraData, action: TerminalCommands.RkiError): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal ->
            HandleRkiErrorReducer(state)(terminal)
        }

  /**
   * Maps a failed asynchronous MIURA command to the follow-up action for its process. Each branch
   * keys on the command that failed, not on the current step.
   */
  private fun handleAsyncException(
    state: MiuraData,
    action: AsyncProcessException,
  ) = when (action.failedProcessID) {
    // Failures of the connection-time reads fail the connection only while a connecting step is
    // active. Otherwise unhandledAction raises an UnhandledAction transaction error when a
    // transaction exists, or does nothing.
    MiuraCommandType.CONNECT_TERMINAL,
    MiuraCommandType.GET_PED_CONFIG,
    MiuraCommandType.GET_SOFTWARE_INFO,
    MiuraCommandType.GET_BLUETOOTH_INFO,
    -> if (state.connectionData.connectionStatus in MiuraConnectionStatus.connectingSteps)
      StateMachineResult(state, listOf(TerminalConnectionFailed(action.failureReason)))
    else
      unhandledAction(state, action)
    
    // A failed tip command clears the transaction data here and again in tipEntryFailed.
    MiuraCommandType.DO_YOU_WANT_TO_TIP,
    MiuraCommandType.TIP_AMOUNT_ENTRY,
    -> StateMachineResult(
      state.copy(transactionData = null),
      listOf(TipRequestAborted(action.failureReason))
    )
    
    // A failed disconnect is still reported as TerminalDisconnected, so
    // terminalDisconnectedSuccessfully resets the connection data and unregisters listeners
    // anyway.
    MiuraCommandType.DISCONNECT_TERMINAL -> StateMachineResult(
      newState  = state,
      actions = listOf(TerminalDisconnected(action.failureReason))
    )
    
    // Routed to terminalDeviceCapabilitiesFailed, which unpairs the connecting terminal.
    MiuraCommandType.GET_DEVICE_CAPABILITIES -> StateMachineResult(
      state, listOf(GetDeviceCapabilitiesFailed(action.failureReason))
    )
    
    // Routed to terminalBatteryStatusFailed, which disconnects.
    MiuraCommandType.GET_BATTERY_STATUS -> StateMachineResult(
      state, listOf(GetBatteryStatusFailed(action.failureReason))
    )
    
    // The second argument is true once the connection status is outside the connecting steps, for
    // example when CONNECTED.
    MiuraCommandType.GET_P2PE_STATUS -> StateMachineResult(
      state, listOf(GetP2PEStatusFailed(
      action.failureReason, state.connectionData.connectionStatus !in MiuraConnectionStatus.connectingSteps
    )))
    
    // Both key-injection commands show the failure text on the reader and report RkiFailed, with
    // the reason converted by the imported unaryMinus operator.
    MiuraCommandType.TERMINAL_KEY_INJECTION,
    MiuraCommandType.TERMINAL_GET_P2PE_FILES,
    -> StateMachineResult(
      newState = state,
      actions = listOf(
        DisplayText(OnoMiuraText.RKI_KEY_INJECTION_FAILED),
        RkiFailed(RKIError.P2PEError(-action.failureReason)),
      )
    )
    
    else -> unhandledAction(state, action)
  }
  
  /**
   * After keys are injected, the P2PE status is read again to verify them;
   * isKeyInjectionVerification is set on that request.
   */
  private fun successKeyInjection(
    state: MiuraData
  )= StateMachineResult(
    state,
    listOf(
      DisplayText(OnoMiuraText.RKI_KEY_INJECTION_VERIFICATION),
      GetP2PEStatusInfo(isKeyInjectionVerification = true),
    )
  )
  
  /**
   * Matches the name case-insensitively and trims the value, and the first match wins. For
   * example, asking for "hardware" against a capability "Hardware" with value " M010-A " gives
   * "M010-A". The result is null when nothing matches or the first match has no value.
   */
  internal fun getCapabilityValue(deviceCapabilities: List<OnoMiuraDeviceCapability>, capabilityName: String) = deviceCapabilities
    .filter { capabilityName.equals(it.name, true) }
    .map { it.value?.trim() }
    .firstOrNull()
  
  /**
   * Reached after the RKI server answers RkiServerRequest; a successful injection later comes back
   * as KeyInjectionSuccessful to successKeyInjection.
   */
  private fun injectKeys(
    state: MiuraData,
    action: ProcessRkiServerResponse
  ) = givenIsMiuraTerminal(action.terminal, state) { terminal ->
    InjectKeysReducer(state, action)(terminal)
  }
  
  /**
   * Middle step of remote key injection: the files read from the reader become an
   * RkiServerRequest, and the server's reply returns as ProcessRkiServerResponse to injectKeys.
   */
  private fun processRkiFiles(
    state: MiuraData,
    action: RkiFiles
  ) = StateMachineResult(
    state,
    listOf(
      DisplayText(OnoMiuraText.RKI_REQUEST_KEYS),
      RkiServerRequest(action.rkiRequestData)
    )
  )
  
  /**
   * The terminal only gates the command; the request itself takes no terminal argument.
   */
  private fun handleGetKeyCheckValues(
    state: MiuraData,
    action: GetKeyCheckValues
  ) = givenIsMiuraTerminal(action.terminal, state) {
    StateMachineResult(
      newState = state,
      actions = listOf(MiuraCommands.GetKeyCheckValues())
    )
  }
  
  /**
   * Start of remote key injection for a MIURA terminal; reading the files is left to
   * GetP2PEFilesReducer, and processRkiFiles handles the RkiFiles result.
   */
  private fun getP2PEFiles(
    state: MiuraData,
    action: GetRkiData
  ) = givenIsMiuraTerminal(action.terminal, state) { terminal ->
    GetP2PEFilesReducer(state)(terminal)
  }
  
  /**
   * None of the branches changes state, so the transaction data stays in place for the fallback or
   * the error handling that follows.
   */
  private fun emvFailed(
    state: MiuraData,
    action: EmvFailed
  ): StateMachineResult<MiuraData> {
    return when (action.transactionError) {
      // Chip read problems fall back to swipe: the reader shows the fallback text and the
      // transaction module is told the chip failed.
      OnoMiuraTransactionError.PoorCommunicationBetweenCardAndTerminal,
      OnoMiuraTransactionError.ChipReadFailure,
      -> StateMachineResult(
        newState = state,
        actions = listOf(
          DisplayText(OnoMiuraText.ERROR_READING_CHIP_FALLBACK_SWIPE),
          TransactionFallback(Error.COULD_NOT_READ_CARD.translated(), PresentationMode.CHIP)
        )
      )
  
      // A communication problem between the app and the terminal is reported as a cancellation
      // with the user-cancelled text, not as an error.
      OnoMiuraTransactionError.PoorCommunicationBetweenTheAppAndTerminal -> StateMachineResult(
        newState = state,
        actions = listOf(TransactionCancelled(Manufacturer.MIURA, Error.TRANSACTION_CANCELLED_BY_USER.translated()))
      )
      
      // A card removed early becomes a CardRemoved error; any error not listed becomes
      // CouldNotReadCard.
      OnoMiuraTransactionError.CardRemovedBeforeTransactionFinished -> StateMachineResult(
        newState = state,
        actions = listOf(TransactionErrorOccurred(
          errorDetails = TerminalError.CardRemoved(null),
          terminalManufacturer = Manufacturer.MIURA
        ))
      )
      
      else -> StateMachineResult(
        newState = state,
        actions = listOf(
          TransactionErrorOccurred(
            errorDetails = TerminalError.CouldNotReadCard(),
            terminalManufacturer = Manufacturer.MIURA
          )
        )
      )
    }
  }

  /**
   * Only PIN entry and application selection events act; other device statuses leave state
   * unchanged.
   */
  private fun deviceStatusChanged(
    state: MiuraData,
    action: DeviceStatusChange
  ) = when (action.deviceStatus) {
    MiuraDeviceStatus.PinEntryEvent -> {
      // pinEventCount counts the PIN events received. The first event announces the PIN screen and
      // each later one reports digits, so after n events the last report is PinDigitEntered(n -
      // 1). For example, the first event emits AwaitingPinEntry and stores 1; the second emits
      // PinDigitEntered(1) and stores 2.
      val result = state.transactionData?.let { transactionData ->
        val pinEventCount = transactionData.pinEventCount
        
        val actions = if (pinEventCount == 0) {
          // If the reader asked for an application earlier, the first PIN event also confirms that
          // the selection was made on the reader.
          if (transactionData.askedAppSelection)
            listOf(
              EMVAppSelectedOnReader(),
              AwaitingPinEntry(isLastPinEntry = false)
            )
          else if (transactionData.transactionStep == OnoMiuraTransactionStep.REQUEST_CARD_PRESENTATION)
            listOf(
              CardPresented(presentationMode = PresentationMode.NFC, message = "Processing payment"),
              AwaitingPinEntry(isLastPinEntry = false)
            )
          else listOf(
            AwaitingPinEntry(isLastPinEntry = false)
          )
        } else listOf(
          PinDigitEntered(pinEventCount)
        )
        
        StateMachineResult(
          newState = state.copy(
            transactionData = transactionData.copy(
              transactionStep = OnoMiuraTransactionStep.PIN_ENTRY,
              pinEventCount = pinEventCount + 1,
              askForPin = true
            )
          ),
          actions = actions
        )
      }
      
      // A PIN event without transaction data ends in a TransactionInfoMissing error that includes
      // the device status for debugging.
      result ?: transactionError(
        state,
        TransactionInfoMissing(
          debuggingInfo = mapOf(
            "deviceStatus" to action.deviceStatus
          )
        )
      )
    }
    
    // askedAppSelection makes the selection prompt fire once per transaction; a repeat event, or
    // one with no transaction, returns the state unchanged.
    MiuraDeviceStatus.ApplicationSelection -> state.transactionData
      ?.takeUnless { it.askedAppSelection }
      ?.let { transactionData -> StateMachineResult(
        newState = state.copy(
          transactionData = transactionData.copy(
            transactionStep = OnoMiuraTransactionStep.APP_SELECTION,
            askedAppSelection = true
          )
        ),
        actions = listOf(AwaitingEMVSelection(null))
      )
    } ?: StateMachineResult(newState = state)
    
    else -> StateMachineResult(newState = state)
  }
  
  /**
   * Once a signature is submitted, the reader shows the processing text; state does not change.
   */
  private fun processingSignature(
    state: MiuraData,
    action: SubmitSignature
  ) = givenIsMiuraTerminal(action.terminal, state) {
    StateMachineResult(
      newState = state,
      actions = listOf(DisplayText(OnoMiuraText.PROCESSING))
    )
  }
  
  private fun signatureRequired(
    state: MiuraData,
    action: SignatureRequired
  ) = givenIsMiuraTerminal(action.terminal, state) { terminal ->
    SignatureRequiredHandler(state)(terminal)
  }
  
  /**
   * Uppercasing first means a value starting with "e5" or "E5" sets cardDeclinedOffline. A null
   * TLV ends the transaction with an error and an abort on the card machine.
   */
  private fun processFinalization(
    state: MiuraData,
    action: ArpcProcessResult
  ) = action.finalizationTlv
    ?.let { finalizationTlv ->
      val cardDeclinedOffline = finalizationTlv
        .value!!
        .uppercase()
        .startsWith("E5")
      
      StateMachineResult(
        newState = state,
        actions = listOf(FinalizationTLV(finalizationTlv, cardDeclinedOffline))
      )
    } ?: transactionError(
      state,
      TransactionInfoMissing(
        "Error processing the ARPC, got a null finalization TLV"
      ),
      mustAbortOnCardMachine = true
    )
  
  /**
   * The reader's error name, if any, becomes the debugging text; otherwise a generic ARPC message
   * is used.
   */
  private fun arpcProcessingFailed(
    state: MiuraData,
    action: ArpcFailed
  ) = transactionError(
    state,
    TransactionInfoMissing(
      action.transactionError?.name
        ?: "Error processing the ARPC"
    )
  )
  
  /**
   * The ARPC from authorization is handed to the reader, and its answer returns as
   * ArpcProcessResult or ArpcFailed.
   */
  private fun processArpc(
    state: MiuraData,
    action: SubmitArpc
  ) = givenIsMiuraTerminal(action.terminal, state) {
    StateMachineResult(
      newState = state,
      actions = listOf(MiuraCommands.ProcessArpc(action.authorizationARPC))
    )
  }
  
  /**
   * Handles swiped card data once the transaction has recorded SWIPE as the provided mode; a swipe
   * for any other provided mode is logged and dropped. Without transaction data the swipe ends in
   * a TransactionInfoMissing error.
   */
  private fun cardSwiped(
    state: MiuraData,
    action: CardSwiped
  ) = state.transactionData?.let { transactionData ->
    when {
      transactionData.cardProvidedMode != PresentationMode.SWIPE ->
        ignoredAction(
          state,
          action = action,
          ignoreReason = OnoMiuraStatusMessages.unexpectedCardPresentationMode(
            expected = PresentationMode.SWIPE,
            actual = transactionData.cardProvidedMode
          )
        )
      
      // A chip card swiped while inserting is still allowed is sent back to the chip: the prompt
      // narrows to INSERT_ONLY, the step becomes SWIPE_TO_CHIP_FALLBACK, and the reader shows the
      // new prompt with the same amount and currency.
      transactionData.cardAskingMode.canInsertCard() && action.onoMiuraCardData.shouldFirstTryChip() -> {
        val newCardAskingMode = CardPromptMode.INSERT_ONLY
        
        StateMachineResult(
          newState = state.copy(
            transactionData = transactionData.copy(
              transactionStep = OnoMiuraTransactionStep.SWIPE_TO_CHIP_FALLBACK,
              cardAskingMode = newCardAskingMode
            )
          ),
          actions = listOf(
            ChipCardSwiped(),
            DisplayText(
              OnoMiuraText.presentCardPrompt(
                cardPresentationMode = newCardAskingMode,
                transactionCurrency = transactionData.transactionCurrency,
                amountInCents = transactionData.transactionAmount
              )
            )
          )
        )
      }
      
      else -> {
        // getPinEnforcer, given the current prompt mode, decides whether this swipe needs a PIN; a
        // null result means no PIN.
        val pinEnforcer = action.onoMiuraCardData
          .getPinEnforcer(transactionData.cardAskingMode)
        
        when (pinEnforcer) {
          // No PIN: the swiped data is stored and authorization starts at once with the card data
          // map and the masked PAN from track 2.
          null -> {
            val cardData = action.onoMiuraCardData
  
            StateMachineResult(
              newState = state.copy(
                transactionData = transactionData.copy(
                  transactionStep = OnoMiuraTransactionStep.AUTHORIZING,
                  cardData = cardData
                )
              ),
              actions = listOf(
                CardPresented(presentationMode = PresentationMode.SWIPE, message = "Processing payment"),
                TransactionProcessing(),
                AuthorizationData(
                  null,
                  tradeData = cardData.asMap(),
                  maskedPan = cardData.maskedTrack2Data?.pan
                ),
                DisplayText(OnoMiuraText.PROCESSING)
              )
            )
          }
          
          else -> {
            // PIN needed: the card data is stored so pinDataProvided can attach the PIN block to
            // it later, and the reader is asked for the PIN with the amount and currency.
            val cardData = action.onoMiuraCardData
            
            StateMachineResult(
              newState = state.copy(
                transactionData = transactionData.copy(
                  transactionStep = OnoMiuraTransactionStep.PIN_ENTRY,
                  askForPin = true,
                  cardData = cardData
                )
              ),
              actions = listOf(
                CardPresented(presentationMode = PresentationMode.SWIPE, message = "Processing payment"),
                AwaitingPinEntry(isLastPinEntry = false),
                AskForPin(
                  transactionAmount = transactionData.transactionAmount,
                  transactionCurrency = transactionData.transactionCurrency,
                  onoMiuraCardData = action.onoMiuraCardData,
                  pinEnforcedBy = pinEnforcer
                )
              )
            )
          }
        }
      }
    }
  } ?: transactionError(
    state,
    TransactionInfoMissing(
      debuggingInfo = "error occurred on cardSwiped"
    )
  )
  
  /**
   * Reports the cancellation only; state is left as it is.
   */
  private fun pinEntryCancelled(
    state: MiuraData,
    action: PinEntryCancelledOrTimeout
  ) = StateMachineResult(
    newState = state,
    actions = listOf(TransactionCancelled(Manufacturer.MIURA))
  )
  
  /**
   * Completes a swipe that needed a PIN. Both the transaction and the card data stored by
   * cardSwiped must exist, or the transaction ends with TransactionInfoMissing.
   */
  private fun pinDataProvided(
    state: MiuraData,
    action: PinDataProvided
  ): StateMachineResult<MiuraData> {
    val transactionData = state.transactionData
    val cardData = transactionData?.cardData
    
    return if (transactionData == null || cardData == null)
      transactionError(
        state,
        TransactionInfoMissing(
          debuggingInfo = "There's no card data to be associated with the provided PIN data"
        )
      )
    else {
      // The PIN block and its KSN are added to a copy of the stored card data, so the
      // authorization data carries card and PIN together.
      val newCardData = cardData.copy(
        pinData = action.pinData,
        pinDataKsn = action.pinKsn
      )
      
      // The !! cannot fail because transactionData was checked for null above.
      StateMachineResult(
        newState = state.copy(
          transactionData = state.transactionData!!.copy(
            transactionStep = OnoMiuraTransactionStep.AUTHORIZING,
            cardData = newCardData
          )
        ),
        actions = listOf(
          TransactionProcessing(),
          AuthorizationData(
            null,
            tradeData = newCardData.asMap(),
            maskedPan = cardData.maskedTrack2Data?.pan
          ),
          DisplayText(OnoMiuraText.PROCESSING)
        )
      )
    }
  }


    /**
     * Handles the chip's TLV once the transaction has recorded CHIP as the provided mode. A
     * missing transaction or any other provided mode only logs the event.
     */
    private fun cardInserted(state: MiuraData, action: MiuraActions.CardInserted): StateMachineResult<MiuraData> {
        val transactionData = state.transactionData
            ?: return ignoredAction(
                state, action,
                "Got a card Inserted event for no transaction, this sometimes happens when there was a cancel event while asking for PIN"
            )
        val mode = PresentationMode.CHIP
        if (transactionData.cardProvidedMode != mode) {
            return ignoredAction(
                state, action,
                OnoMiuraStatusMessages.unexpectedCardPresentationMode(mode, transactionData.cardProvidedMode)
            )
        }
        // An E5 response from the chip means the card declined the transaction
        if (action.tlv.value.startsWith("E5", ignoreCase = true)) {
            return StateMachineResult(
                state,
                listOf(
                    TransactionActions.TransactionDeclinedByTerminalOrCard(
                        Error.TRANSACTION_DECLINED.translated(),
                        "E5 TLV response from CHIP means declined, restart transaction as CHIP/SWIPE"
                    )
                )
            )
        }
        // Without a TLV decoder service, maskedPan stays null and authorization goes ahead without
        // it.
        val tlvDecoderService = OnoSDK.tlvDecoderService
        val maskedPan = tlvDecoderService?.extractHexStringFromTLV(action.tlv.value, "DFAE5A")?.let { SensitiveString(it) }
        val authorizingActions = listOf<Action>(
            TransactionActions.TransactionProcessing(),
            TransactionActions.AuthorizationData(action.tlv, null, maskedPan),
            MiuraCommands.DisplayText(OnoMiuraText.PROCESSING)
        )
        // The selection confirmation is added only when no PIN was asked, because
        // deviceStatusChanged already emits EMVAppSelectedOnReader on the first PIN event once an
        // application was chosen.
        val actions = if (transactionData.askedAppSelection && !transactionData.askForPin) {
            listOf<Action>(TransactionActions.EMVAppSelectedOnReader()) + authorizingActions
        } else {
            authorizingActions
        }
        // Only the step changes; cardProvidedMode is already CHIP from the check above.
        return StateMachineResult(
            state.copy(transactionData = transactionData.copy(transactionStep = OnoMiuraTransactionStep.AUTHORIZING)),
            actions
        )
    }

    /**
     * Card data events are handed to HandleCardDataEventReducer only while a transaction exists;
     * otherwise they are logged as ignored.
     */
    private fun handleCardDataEvent(state: MiuraData, action: MiuraActions.CardData): StateMachineResult<MiuraData> =
        givenNonNullTransactionData(
            state, action,
            "Received the card data from the terminal but there's no transaction data present."
        ) { transactionData -> handleCardData(state, action, transactionData) }

    /**
     * Used by awaitingCardPresentation when card data is already stored; it also needs an active
     * transaction.
     */
    private fun processTransactionCardData(
        state: MiuraData,
        action: MiuraActions.ProcessTransactionCardData
    ): StateMachineResult<MiuraData> =
        givenNonNullTransactionData(
            state, action,
            "There's no miura transaction data that can be used to process the provided action."
        ) { transactionData -> processCardData(state, action, transactionData) }

    /**
     * Returns the transaction to card presentation with a new prompt mode. An explicit
     * newCardPromptMode wins; otherwise fallbackCardPromptMode derives one from the current asking
     * mode and the failed presentation mode. It is internal so other reducers can reuse it, and
     * without transaction data it hard-resets the reader.
     */
    internal fun performFallback(
        state: MiuraData,
        reason: String,
        presentationMode: PresentationMode,
        newCardPromptMode: CardPromptMode?
    ): StateMachineResult<MiuraData> {
        val transactionData = state.transactionData
        val result = transactionData?.let {
            val mode = newCardPromptMode
                ?: CardPromptMode.fallbackCardPromptMode(it.cardAskingMode, presentationMode)
            StateMachineResult(
                state.copy(
                    transactionData = it.copy(
                        transactionStep = OnoMiuraTransactionStep.REQUEST_CARD_PRESENTATION,
                        cardAskingMode = mode
                    )
                ),
                listOf<Action>(
                    TransactionActions.TransactionFallback(reason, presentationMode, mode, false),
                    MiuraCommands.DisplayText(
                        OnoMiuraText.presentCardPrompt(mode, it.transactionCurrency, it.transactionAmount)
                    )
                )
            )
        }
        return result ?: hardResetFromBadState(state, TransactionErrorDetails.TransactionInfoMissing(null))
    }

    /**
     * abortMode, set when the abort was started, picks the follow-up. isAbortForNewTransaction is
     * checked first, so if both flags were true the new transaction wins. With no transaction data
     * both flags default to false and the result is a plain cancellation.
     */
    private fun transactionAborted(state: MiuraData): StateMachineResult<MiuraData> {
        val mode = state.transactionData?.abortMode ?: AbortMode(false, false)
        return when {
            mode.isAbortForNewTransaction ->
                StateMachineResult(state, listOf(MiuraActions.ContinueInitialization()))
            mode.isAbortTipping ->
                StateMachineResult(
                    state.copy(transactionData = null),
                    listOf(MiuraActions.TipRequestAborted("Tip request aborted by a merchant"))
                )
            else ->
                StateMachineResult(state, listOf(TransactionActions.TransactionCancelled(Manufacturer.MIURA)))
        }
    }

    /**
     * A transaction module abort for a MIURA terminal goes to AbortTransactionReducer; the
     * reader-side abort path is abortMiuraTransaction.
     */
    private fun abortTransaction(state: MiuraData, action: AbortTransaction): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal -> abortTerminalTransaction(state, action, terminal) }

    /**
     * Decides whether the reader must be told to abort. AUTHORIZING always sends the abort.
     * Otherwise a SWIPE or MANUAL_ENTRY prompt, or a card already given by SWIPE or NFC, is
     * finished without a device command by calling transactionAborted directly. For example, a
     * tapped card before authorization is cancelled at once.
     */
    private fun abortMiuraTransaction(
        state: MiuraData,
        action: MiuraActions.AbortTransaction
    ): StateMachineResult<MiuraData> {
        if (state.transactionData?.transactionStep == OnoMiuraTransactionStep.AUTHORIZING) {
            return dispatchAbortCommand(state, action)
        }
        return when (state.transactionData?.cardAskingMode) {
            CardPromptMode.SWIPE, CardPromptMode.MANUAL_ENTRY -> transactionAborted(state)
            else -> when (state.transactionData?.cardProvidedMode) {
                PresentationMode.SWIPE, PresentationMode.NFC -> transactionAborted(state)
                else -> dispatchAbortCommand(state, action)
            }
        }
    }

    /**
     * The step becomes ABORTING and the queue is cleared before the abort command is queued, as in
     * abortTippingProcess. The second argument is true when the step carried by the action, not
     * the stored step, was AUTHORIZING.
     */
    private fun dispatchAbortCommand(
        state: MiuraData,
        action: MiuraActions.AbortTransaction
    ): StateMachineResult<MiuraData> =
        StateMachineResult(
            state.copy(
                transactionData = state.transactionData?.copy(transactionStep = OnoMiuraTransactionStep.ABORTING)
            ),
            listOf<Command.FullContentOnLog>(
                MiuraCommands.ClearAllMiuraCommands("Aborting the transaction."),
                MiuraCommands.AbortTransaction(
                    action.errorDetails,
                    action.transactionStep == OnoMiuraTransactionStep.AUTHORIZING
                )
            )
        )

    /**
     * The PED config is copied into data in both branches. When CONNECTED, the refresh from
     * updateTerminalInfo is reported at once. Otherwise data reaches TerminalPEDConfigHandler only
     * during GET_PED_CONFIG_INFO; in any other status ignoredAction returns the old state, so the
     * config is not saved.
     */
    private fun terminalPEDConfig(state: MiuraData, action: MiuraActions.PEDConfigInfo): StateMachineResult<MiuraData> {
        val data = state.copy(connectionData = state.connectionData.copy(pedConfig = action.pedConfig))
        return if (state.connectionData.connectionStatus == MiuraConnectionStatus.CONNECTED) {
            StateMachineResult(data, listOf(TerminalInfoUpdated(terminalInfo(data))))
        } else {
            givenConnectionState(state, MiuraConnectionStatus.GET_PED_CONFIG_INFO, action) { pedConfigReceived(data) }
        }
    }

    /**
     * The verification read started by successKeyInjection skips the connection status check and
     * decides whether RKI succeeded; every other P2PE reply is accepted only during
     * FETCHING_P2PE_STATUS_INFO.
     */
    private fun terminalP2PEStatus(state: MiuraData, action: MiuraActions.P2PEStatusInfo): StateMachineResult<MiuraData> {
        if (action.isKeyInjectionVerification) {
            // Conditions are checked in order and the first failing one names the failure. For
            // example, initialised false, PIN ready true and card data ready false gives "P2PE is
            // not ready for card data encryption".
            val message = when {
                action.p2PEStatus.isInitialised -> "P2PE should not be marked as Initialized after key injection is finished"
                !action.p2PEStatus.isPINReady -> "P2PE is not ready for PIN encryption"
                !action.p2PEStatus.isCardDataReady -> "P2PE is not ready for card data encryption"
                else -> "P2PE is ready"
            }
            // Success needs all three conditions: not initialised, PIN ready and card data ready.
            // Only then does the status polling restart.
            val actions = if (!action.p2PEStatus.isInitialised && action.p2PEStatus.isPINReady &&
                action.p2PEStatus.isCardDataReady
            ) {
                listOf<Action>(
                    MiuraCommands.DisplayText(OnoMiuraText.RKI_KEY_INJECTION_SUCCESS),
                    RkiSuccessful(),
                    MiuraActions.RestartTerminalStatusChecks()
                )
            } else {
                listOf<Action>(
                    MiuraCommands.DisplayText(OnoMiuraText.RKI_KEY_INJECTION_VERIFICATION_FAILED),
                    RkiFailed(RKIError.P2PEError(-message))
                )
            }
            // The status is stored whether verification passed or failed.
            return StateMachineResult(
                state.copy(connectionData = state.connectionData.copy(p2peStatus = action.p2PEStatus)),
                actions
            )
        }
        return givenConnectionState(state, MiuraConnectionStatus.FETCHING_P2PE_STATUS_INFO, action) {
            p2peStatusReceived(state, action)
        }
    }

    /**
     * Accepted only in GET_DEVICE_CAPABILITIES, the status set by terminalConnectedSuccessfully;
     * replies in any other status are logged and dropped.
     */
    private fun terminalDeviceCapabilities(
        state: MiuraData,
        action: MiuraActions.DeviceCapabilities
    ): StateMachineResult<MiuraData> =
        givenConnectionState(state, MiuraConnectionStatus.GET_DEVICE_CAPABILITIES, action) {
            deviceCapabilitiesReceived(action, state)
        }

    /**
     * Resetting statusUpdateChecks to null restarts the count used by terminalBatteryStatus, and
     * the first battery read is scheduled with statusUpdateCheckDelay.
     */
    private fun restartTerminalStatusChecks(state: MiuraData): StateMachineResult<MiuraData> =
        StateMachineResult(
            state.copy(connectionData = state.connectionData.copy(statusUpdateChecks = null)),
            listOf(MiuraCommands.DelayGetBatteryStatusInfo(state.statusUpdateCheckDelay))
        )

    private fun transactionCompleted(state: MiuraData, action: TransactionCompleted): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal -> completeTransaction(action, state, terminal) }

    /**
     * While CONNECTED, each reading increases the count, and a disconnect is considered only on
     * every totalStatusUpdateChecksRequired-th reading. With the default 12, readings 1 to 11
     * reschedule the poll; at reading 12 the count is stored as 0 and the terminal disconnects
     * unless the battery status says to stay connected. If it stays connected, the next reading
     * counts as 1 again.
     */
    private fun terminalBatteryStatus(
        state: MiuraData,
        action: MiuraActions.BatteryStatusInfo
    ): StateMachineResult<MiuraData> {
        if (state.connectionData.connectionStatus == MiuraConnectionStatus.CONNECTED) {
            val checks = (state.connectionData.statusUpdateChecks ?: 0) + 1
            // The stored check count wraps around once the required number of checks is reached
            val data = state.copy(
                connectionData = state.connectionData.copy(
                    batteryStatus = action.batteryStatus,
                    statusUpdateChecks = checks % state.totalStatusUpdateChecksRequired
                )
            )
            Logger.i(
                tag,
                "Check if we should stay connected: " + checks + " >= " + state.totalStatusUpdateChecksRequired +
                    " && " + !action.batteryStatus.shouldStayConnected
            )
            return if (checks >= state.totalStatusUpdateChecksRequired && !action.batteryStatus.shouldStayConnected) {
                StateMachineResult(data, listOf(MiuraCommands.DisconnectTerminal()))
            } else {
                StateMachineResult(
                    data,
                    listOf<Action>(
                        MiuraCommands.DelayGetBatteryStatusInfo(state.statusUpdateCheckDelay),
                        TerminalInfoUpdated(terminalInfo(data))
                    )
                )
            }
        }
        // Before CONNECTED, a battery reply is accepted only during GET_BATTERY_STATUS and goes to
        // TerminalBatteryStatusHandler.
        return givenConnectionState(state, MiuraConnectionStatus.GET_BATTERY_STATUS, action) {
            batteryStatusReceived(state, action)
        }
    }

    private fun terminalUpdate(state: MiuraData, action: PerformUpdate): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal -> performTerminalUpdate(state, action, terminal) }

    /**
     * Handles a contactless read. The order of the checks matters: no transaction, a card already
     * presented, an empty TLV, a declined TLV, then authorization.
     */
    private fun cardTapped(state: MiuraData, action: MiuraActions.CardTapped): StateMachineResult<MiuraData> {
        val transactionData = state.transactionData
        return when {
            transactionData == null -> ignoredAction(
                state, action,
                "iOS returns a MiuraActions.CardTapped with invalid TLV after cancelling while waiting for card"
            )
            // Both conditions must hold to ignore the tap, so a tap is still processed outside
            // REQUEST_CARD_PRESENTATION if no card mode has been recorded yet.
            transactionData.transactionStep != OnoMiuraTransactionStep.REQUEST_CARD_PRESENTATION &&
                transactionData.cardProvidedMode != null -> ignoredAction(
                state, action,
                OnoMiuraStatusMessages.cardAlreadyPresented(transactionData.transactionStep)
            )
            // An empty TLV cannot be authorized, so the reader is hard-reset and the transaction
            // dropped.
            action.tlv.value.isEmpty() -> hardResetFromBadState(state, TerminalError.InvalidTLV(null))
            // A declining tap records NFC as the provided mode but leaves the step unchanged, and
            // asks the transaction module for a chip fallback.
            action.tlv.value.startsWith("E5", ignoreCase = true) -> {
                val mode = PresentationMode.NFC
                val data = state.copy(transactionData = transactionData.copy(cardProvidedMode = mode))
                val actions = listOf(TransactionActions.TransactionFallback("NFC declined, try using the CHIP", mode))
                StateMachineResult(data, actions)
            }
            else -> {
                // Same masked PAN extraction as cardInserted; a missing decoder service leaves it
                // null.
                val tlvDecoderService = OnoSDK.tlvDecoderService
                val maskedPan = tlvDecoderService?.extractHexStringFromTLV(action.tlv.value, "DFAE5A")
                    ?.let { SensitiveString(it) }
                val mode = PresentationMode.NFC
                val data = state.copy(
                    transactionData = transactionData.copy(
                        transactionStep = OnoMiuraTransactionStep.AUTHORIZING,
                        cardProvidedMode = mode
                    )
                )
                val actions = listOf<Action>(
                    TransactionActions.CardPresented(mode, "Processing payment"),
                    TransactionActions.TransactionProcessing(),
                    TransactionActions.AuthorizationData(action.tlv, null, maskedPan),
                    MiuraCommands.DisplayText(OnoMiuraText.PROCESSING)
                )
                StateMachineResult(data, actions)
            }
        }
    }


    /**
     * Builds the TerminalInfo reported to the terminal module from whatever connection data is
     * present; a missing part gives null fields.
     */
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

        // No battery status counts as not charging; any chargingStatus above 0 counts as charging.
        val isCharging = (state.connectionData.batteryStatus?.chargingStatus ?: 0) > 0
        val batteryLevel = state.connectionData.batteryStatus?.batteryLevel

        // Entries whose value is null are filtered out below, so only parts actually read appear
        // in the details.
        val details =
            mapOf(
                "accessory" to state.connectionData.accessory?.asMap(),
                "p2peStatus" to state.connectionData.p2peStatus?.asMap(),
                "connectionStatus" to state.connectionData.connectionStatus,
                "batteryStatus" to state.connectionData.batteryStatus?.asMap(),
                "deviceCapabilities" to state.connectionData.deviceCapabilities?.map { it.asMap() }
            )

        // The MPI version fills two positions. The last argument is true when the emv.cfg version
        // does not meet OnoMiuraUtils.hasRequiredOnoEmvConfigVersion.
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
            details.filterValues { it != null } as Map<String, Any>,
            !OnoMiuraUtils.hasRequiredOnoEmvConfigVersion(versionsMap["emv.cfg"])
        )
    }

    /**
     * Drops the transaction data and queues a HardReset with two follow-up lists: one with the
     * error and a disconnect, one with the error only. The error asks for an abort on the card
     * machine.
     */
    private fun hardResetFromBadState(
        state: MiuraData,
        error: ErrorDetails,
    ): StateMachineResult<MiuraData> {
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

    /**
     * Second half of replacing a transaction. startMiuraTransaction stored the new transaction
     * data with isAbortForNewTransaction set, the abort finished, and transactionAborted sent
     * ContinueInitialization. This re-sends StartTransaction with the amount, currency and prompt
     * mode already stored.
     */
    private fun continueStartFallbackTransaction(
        state: MiuraData,
        action: MiuraActions.ContinueInitialization,
    ): StateMachineResult<MiuraData> {
        val transactionData =
            state.transactionData
                ?: return transactionError(
                    state,
                    TransactionErrorDetails.TransactionInfoMissing("New transaction initialization failed after aborting the old transaction because the MiuraTransactionData is NULL")
                )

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

    /**
     * Only a MIURA terminal starts a transaction here, through StartTransactionHandler.
     */
    private fun startTransaction(
        state: MiuraData,
        action: StartTransaction,
    ): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal ->
            startTransactionTerminal(state, action, terminal)
        }

    /**
     * Starts a transaction on the reader. The new TransactionData always replaces the old one with
     * step ENABLE_KEYPAD, and bluetoothDeviceConnected is reset. Whether the old one must be
     * aborted first depends on its step and mode.
     */
    private fun startMiuraTransaction(
        state: MiuraData,
        action: MiuraActions.StartTransaction,
    ): StateMachineResult<MiuraData> {
        // Only an existing transaction whose step requires an abort, and whose prompt is not
        // swipe-only, sets this; no transaction gives false. The value is stored in the new
        // abortMode.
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

        val newState =
            state.copy(
                connectionData = state.connectionData.copy(
                    bluetoothDeviceConnected = null
                ),
                transactionData = transactionData,
            )

        // A card already given by swipe adds one more exception, so in that case no abort is sent
        // even though abortMode may record true.
        val shouldAbort = shouldAbortCurrentTransaction && state.transactionData?.cardProvidedMode != PresentationMode.SWIPE
        return if (shouldAbort)
            // The abort carries the old transaction's step. When it completes, transactionAborted
            // sees isAbortForNewTransaction and sends ContinueInitialization, which restarts this
            // handler.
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

    /**
     * Moves the transaction on once card data events are enabled, through
     * CardDataEventsEnabledReducer; without transaction data the event is logged and dropped.
     */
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


    /**
     * The versions are copied first so terminalInfo reflects them. When CONNECTED the refresh is
     * reported at once; otherwise the reply counts only during GET_TERMINAL_SOFTWARE_INFO, and
     * TerminalSoftwareInfoHandler gets both the old and the updated state.
     */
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

        val terminalInfo = terminalInfo(newState)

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

    /**
     * Disconnects only a MIURA terminal, through DisconnectTerminalReducer.
     */
    private fun disconnectTerminal(
        state: MiuraData,
        action: DisconnectTerminal,
    ): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal ->
            disconnectTerminalCallback(state, terminal)
        }

    /**
     * Connects only a MIURA terminal, through ConnectTerminalReducer.
     */
    private fun connectTerminal(
        state: MiuraData,
        action: ConnectTerminal,
    ): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal ->
            connectTerminalCallback(state, action, terminal)
        }

    /**
     * The first step after the link is up: the status becomes GET_DEVICE_CAPABILITIES, which
     * terminalDeviceCapabilities requires before it accepts the reply.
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

    /**
     * Replacing connectionData with defaults clears the connecting terminal, the status and every
     * cached reading, and sets retries back to the maximum. Transaction data is not touched.
     */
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

    /**
     * Both branches record CONNECTION_FAILED and reset the rest of the connection data, including
     * the connecting terminal and the retry count. When no status had been set, or it had already
     * failed, only the listeners are unregistered; once a connection step had begun, a disconnect
     * is sent instead.
     */
    private fun connectionFailed(
        state: MiuraData,
        action: MiuraActions.TerminalConnectionFailed,
        errorMessage: String,
    ): StateMachineResult<MiuraData> =
        when (state.connectionData.connectionStatus) {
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

    /**
     * Retries reconnect while connectingRetries is above 0 and the terminal is still paired. For
     * example, with 2 retries left, the first failure reconnects and stores 1, the second stores
     * 0, and the third reports the failure. connectionFailed then resets the count to the maximum.
     */
    private fun terminalConnectionFailed(
        state: MiuraData,
        action: MiuraActions.TerminalConnectionFailed,
    ): StateMachineResult<MiuraData> {
        val retries = state.connectionData.connectingRetries
        val connectingTerminal = state.connectionData.connectingTerminal

        return if (retries <= 0) {
            when {
                // A Bluetooth link that was up but still failed is reported as CONNECTION_REFUSED,
                // whatever message the action carries.
                state.connectionData.bluetoothDeviceConnected == true ->
                    connectionFailed(state, action, Internal.CONNECTION_REFUSED)

                // This one socket message is replaced by the generic CONNECT_FAILED text; any
                // other non-null message is passed through.
                action.errorMessage != null &&
                        action.errorMessage != "read failed, socket might closed or timeout, read ret: -1" ->
                    connectionFailed(state, action, action.errorMessage)

                else -> connectionFailed(state, action, Internal.CONNECT_FAILED)
            }
        } else {
            when (connectingTerminal) {
                // Retries remain, but no terminal is left to reconnect to, so the failure is
                // reported with the retry count in the message.
                null ->
                    connectionFailed(
                        state,
                        action,
                        "${action.errorMessage}, $retries Connection Retries Available, Retry failed because the connecting terminal changed to NULL during the connection attempt"
                    )
                else ->
                    if (action.isStillPaired) {
                        // Only the retry count changes; the connection status is left as it was
                        // while MiuraCommands.ConnectTerminal reconnects to the stored terminal.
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
     * Common end of a failed transaction: the transaction data is cleared and
     * TransactionErrorOccurred is emitted. It is internal so reducer classes can use it, and it
     * asks for an abort on the card machine unless told otherwise.
     */
    internal fun transactionError(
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

    /**
     * Maps the reader's start failure to a cancellation, a card fallback, a handler, an ignore, or
     * a hard reset for any error not listed.
     */
    private fun startTransactionFailed(
        state: MiuraData,
        action: MiuraActions.StartTransactionFailed,
    ): StateMachineResult<MiuraData> =
        when (action.transactionError) {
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
            // Contactless failures fall back to another card method. UNSUPPORTED_CARD_ERROR forces
            // INSERT_ONLY; the other two derive the mode from the mode in the action, not the
            // stored one, so performFallback receives an explicit mode.
            OnoMiuraTransactionError.CONTACTLESS_LIMITS_EXCEEDED,
            OnoMiuraTransactionError.UNSUPPORTED_CARD_ERROR,
            OnoMiuraTransactionError.CONTACTLESS_READ_ERROR -> {
                val isInsertOnly = action.transactionError == OnoMiuraTransactionError.UNSUPPORTED_CARD_ERROR

                performFallback(
                    state = state,
                    reason = "NFC read failed",
                    presentationMode = PresentationMode.NFC,
                    newCardPromptMode = if (isInsertOnly) CardPromptMode.INSERT_ONLY else CardPromptMode.fallbackCardPromptMode(action.cardPresentationMode, PresentationMode.NFC)
                )
            }
            // Needs transaction data and hands off to StartTransactionFailedHandler; without it
            // the failure is logged as ignored.
            OnoMiuraTransactionError.CONTACTLESS_ABORT_BY_CARD_INSERT ->
                givenNonNullTransactionData(
                    state,
                    action,
                    OnoMiuraStatusMessages.transactionErrorButNoTransactionDataPresent(OnoMiuraTransactionError.CONTACTLESS_ABORT_BY_CARD_INSERT)
                ) { startTransactionFailedTransactionData(state, action, it) }
            OnoMiuraTransactionError.ABORT_BY_CARD_INSERT -> ignoredAction(
                state,
                action,
                "The CardData will trigger the right transaction step and report the state correctly."
            )
            // Both timeouts become a cancellation with AwaitingCard timeout details; the
            // user-facing text comes from those details.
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

    /**
     * Each MIURA device found by a scan is announced as available, with serial number and model
     * from OnoMiuraUtils and isPaired taken from its bond state; other devices are ignored.
     */
    private fun discoveredDevice(
        state: MiuraData,
        action: BluetoothActions.DeviceDiscovered,
    ): StateMachineResult<MiuraData> =
        when {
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
                                isPaired = action.discoveredDevice.bondState == BluetoothBondState.STATE_PAIRED
                            )
                        )
                    )
                )
            else ->
                StateMachineResult(
                    state = state
                )
        }

    /**
     * Connection-side state, kept apart from transaction state so a disconnect can reset it in one
     * step. connectionStatus null means no connection attempt is recorded;
     * bluetoothDeviceConnected null means unknown, which startMiuraTransaction also sets;
     * statusUpdateChecks null means battery polling restarted.
     */
    data class ConnectionData(
        val connectionStatus: MiuraConnectionStatus? = null,
        val connectingTerminal: Terminal? = null,
        val connectingRetries: Int = OnoMiuraUtils.MAX_CONNECTION_RETRIES,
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
         * The device is accepted if it is any MIURA device or if its address matches the
         * connecting terminal, so either test alone is enough.
         */
        return if (
            OnoMiuraUtils.isMiuraDevice(action.pairedDevice) || state.connectionData.connectingTerminal?.address == action.pairedDevice.address
        ) {
            // The terminal is announced after a delay with model UNKNOWN and state PAIRED;
            // isPaired still comes from the reported bond state.
            StateMachineResult(
                newState = state,
                commands = listOf(
                    MiuraCommands.DelaySetTerminalAvailable(
                        terminal = Terminal(
                            address = action.pairedDevice.address,
                            serialNumber = OnoMiuraUtils.deviceSerialNumber(action.pairedDevice),
                            manufacturer = Manufacturer.MIURA,
                            model = TerminalModel.UNKNOWN,
                            state = TerminalState.PAIRED,
                            isPaired = action.pairedDevice.bondState == BluetoothBondState.STATE_PAIRED,
                        )
                    )
                )
            )
        } else {
            ignoredAction(state, action, "Unexpected device paired")
        }
    }

    /**
     * Same acceptance test as devicePaired. The failure passes isStillPaired false, so
     * terminalConnectionFailed reports it instead of retrying.
     */
    private fun devicePairingFailed(
        state: MiuraData,
        action: BluetoothActions.DevicePairingFailed
    ): StateMachineResult<MiuraData> {
        return if (
            OnoMiuraUtils.isMiuraDevice(action.unpairedDevice) || state.connectionData.connectingTerminal?.address == action.unpairedDevice.address
        ) {
            StateMachineResult(
                newState = state,
                commands = listOf(
                    MiuraActions.TerminalConnectionFailed(
                        errorMessage = action.reason,
                        isStillPaired = false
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
        // Takes the part before the first hyphen. For example, "M010-A" gives "M010", while
        // "m006-A" matches M006 case-insensitively, becomes null and is replaced by "SHUTTLE". A
        // value with no hyphen is returned whole.
        return this.getCapabilityValue(deviceCapabilities, "Hardware")
            ?.split('-')
            ?.firstOrNull()
            ?.let { (if (it.equals("M006", true)) null else it) ?: "SHUTTLE" }
    }

    /**
     * Queue timeouts for MIURA commands become MiuraStartTimeout for actionStayedUnstarted, and
     * the stalled command is removed from the queue; timeouts of other command types are left for
     * other state machines.
     */
    private fun startTimeout(state: MiuraData, action: QueueActions.StartTimeout): StateMachineResult<MiuraData> {
        return if (action.queueCommand is MiuraCommandType) {
            StateMachineResult(
                newState = state,
                commands = listOf(
                    MiuraActions.MiuraStartTimeout(action.queueCommand as MiuraCommandType),
                    MiuraCommands.ClearMiuraCommand(action.actionReference as QueueCommand<IMiuraSDKService, MiuraCommandType>),
                )
            )
        } else {
            StateMachineResult(state)
        }
    }

    /**
     * Same pattern as startTimeout for commands that started but ran too long, ending in
     * miuraCommandExecutionTimeout.
     */
    private fun executionTimeout(state: MiuraData, action: QueueActions.ExecutionTimeout): StateMachineResult<MiuraData> {
        return if (action.queueCommand is MiuraCommandType) {
            StateMachineResult(
                newState = state,
                commands = listOf(
                    MiuraActions.MiuraExecutionTimeout(action.queueCommand as MiuraCommandType),
                    MiuraCommands.ClearMiuraCommand(action.actionReference as QueueCommand<IMiuraSDKService, MiuraCommandType>)
                )
            )
        } else {
            StateMachineResult(state)
        }
    }

    /**
     * Both the running and the attempted command must be MIURA commands. The resulting
     * MiuraServiceBusy has no dispatch branch, so unhandledAction turns it into a transaction
     * error or a connection failure.
     */
    private fun serviceBusy(state: MiuraData, action: QueueActions.ServiceBusy): StateMachineResult<MiuraData> {
        return if (action.attemptedCommand is MiuraCommandType && action.currentCommand is MiuraCommandType) {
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

    /**
     * A null terminal or one from another manufacturer returns the state unchanged without
     * logging, unlike givenNonNullTransactionData.
     */
    private fun givenIsMiuraTerminal(
        terminal: Terminal?,
        state: MiuraData,
        function: (terminal: Terminal) -> StateMachineResult<MiuraData>
    ): StateMachineResult<MiuraData> {
        return if (terminal != null && terminal.manufacturer == Manufacturer.MIURA)
            function(terminal)
        else
            StateMachineResult(state)
    }

    /**
     * A missing transaction is logged as ignored with the caller's message; otherwise the function
     * runs on the non-null transaction data.
     */
    private fun givenNonNullTransactionData(
        state: MiuraData,
        action: Action,
        onNullIgnoreMessage: String,
        transactionDataFunction: (transactionData: TransactionData) -> StateMachineResult<MiuraData>
    ): StateMachineResult<MiuraData> {
        return state.transactionData
            ?.let { transactionData -> transactionDataFunction(transactionData) }
            ?: ignoredAction(state, action, onNullIgnoreMessage)
    }

    /**
     * The status must match exactly; a mismatch logs the action with the current and expected
     * status and drops the reply.
     */
    private fun givenConnectionState(
        state: MiuraData,
        expectedState: MiuraConnectionStatus,
        action: Action,
        function: () -> StateMachineResult<MiuraData>
    ): StateMachineResult<MiuraData> {
        return if (state.connectionData.connectionStatus == expectedState) {
            function()
        } else {
            ignoredAction(
                state = state,
                action = action,
                ignoreReason = OnoMiuraStatusMessages.connectingMessageIgnored(
                    action = action,
                    connectionStatus = state.connectionData.connectionStatus,
                    expectedConnectionStatus = expectedState
                )
            )
        }
    }

    /*
    * The steps below are carried out by the reducer and handler classes of this package
    * */

    private fun abortTerminalTransaction(state: MiuraData, action: AbortTransaction, terminal: Terminal): StateMachineResult<MiuraData> =
        AbortTransactionReducer(state, action)(terminal)

    /**
     * Each reducer or handler is built with its inputs and then called with the terminal or
     * transaction data, and its result is returned unchanged.
     */
    private fun connectTerminalCallback(state: MiuraData, action: ConnectTerminal, terminal: Terminal): StateMachineResult<MiuraData> =
        ConnectTerminalReducer(state, action)(terminal)

    private fun disconnectTerminalCallback(state: MiuraData, terminal: Terminal): StateMachineResult<MiuraData> =
        DisconnectTerminalReducer(state)(terminal)

    private fun cardDataEventsEnabledTransactionData(state: MiuraData, transactionData: TransactionData): StateMachineResult<MiuraData> =
        CardDataEventsEnabledReducer(state)(transactionData)

    private fun handleCardData(state: MiuraData, action: MiuraActions.CardData, transactionData: TransactionData): StateMachineResult<MiuraData> =
        HandleCardDataEventReducer(action, state)(transactionData)

    private fun processCardData(state: MiuraData, action: MiuraActions.ProcessTransactionCardData, transactionData: TransactionData): StateMachineResult<MiuraData> =
        ProcessTransactionCardDataHandler(state, action)(transactionData)

    private fun completeTransaction(action: TransactionCompleted, state: MiuraData, terminal: Terminal): StateMachineResult<MiuraData> =
        MiuraTransactionCompleted(action, state)(terminal)

    private fun performTerminalUpdate(state: MiuraData, action: PerformUpdate, terminal: Terminal): StateMachineResult<MiuraData> =
        TerminalUpdateHandler(state, action)(terminal)

    private fun startTransactionTerminal(state: MiuraData, action: StartTransaction, terminal: Terminal): StateMachineResult<MiuraData> =
        StartTransactionHandler(state, action)(terminal)

    private fun startTransactionFailedTransactionData(state: MiuraData, action: MiuraActions.StartTransactionFailed, transactionData: TransactionData): StateMachineResult<MiuraData> =
        StartTransactionFailedHandler(state, action)(transactionData)

    /**
     * The connection-step handlers below take everything in their constructor and are called with
     * no arguments.
     */
    private fun pedConfigReceived(updatedState: MiuraData): StateMachineResult<MiuraData> =
        TerminalPEDConfigHandler(updatedState)()

    private fun p2peStatusReceived(state: MiuraData, action: MiuraActions.P2PEStatusInfo): StateMachineResult<MiuraData> =
        TerminalP2PEStatusHandler(state, action)()

    private fun deviceCapabilitiesReceived(action: MiuraActions.DeviceCapabilities, state: MiuraData): StateMachineResult<MiuraData> =
        TerminalDeviceCapabilitiesHandler(action, state)()

    private fun batteryStatusReceived(state: MiuraData, action: MiuraActions.BatteryStatusInfo): StateMachineResult<MiuraData> =
        TerminalBatteryStatusHandler(state, action)()

    /**
     * TerminalSoftwareInfoHandler gets both the state before the versions were copied and the
     * state after.
     */
    private fun terminalSoftwareInfoCallback(terminalInfo: TerminalInfo, state: MiuraData, newState: MiuraData): StateMachineResult<MiuraData> =
        TerminalSoftwareInfoHandler(terminalInfo, state, newState)()


    /*
    * Immutable State Tracking Objects
    * */

    data class MiuraData(
        val connectionData: ConnectionData = ConnectionData(),
        val transactionData: TransactionData? = null,
        val tipPromptSettings: TipPromptSettings = TipPromptSettings(),
        val totalStatusUpdateChecksRequired: Int = 12, //2 mins (10 * 12 = 120s
        val statusUpdateCheckDelay: Int = 10, //every 10s
        val updateCompleteLengthSeconds: Int = 10,
    ) : StoreData {

        // Changes only the status and keeps every other connection field, as
        // terminalConnectedSuccessfully needs.
        fun updateConnectionState(connectionStatus: MiuraConnectionStatus) : MiuraData {
            return this.copy(
                connectionData = connectionData.copy(connectionStatus = connectionStatus)
            )
        }
    }

    /**
     * Per-transaction state, replaced whenever a transaction starts and cleared on errors and
     * aborted tips. cardAskingMode is what the reader prompts for, and cardProvidedMode is how the
     * card actually arrived. pinEventCount, askForPin and askedAppSelection are set by
     * deviceStatusChanged and read by cardInserted and the delete key.
     */
    data class TransactionData(
        val transactionAmount : Long,
        val transactionCurrency : OnoCurrency,
        val transactionStep: OnoMiuraTransactionStep,
        val cardAskingMode : CardPromptMode,
        val cardProvidedMode : PresentationMode? = null,
        val pinEventCount : Int = 0,
        val askForPin : Boolean = false,
        val askedAppSelection : Boolean = false,
        val abortMode : AbortMode = AbortMode(),
        val cardData : OnoMiuraCardData? = null,
        val startedWithCardInserted : Boolean = false
    )

    /**
     * Read by transactionAborted to pick the follow-up; with both flags false an abort ends as a
     * plain cancellation.
     */
    data class AbortMode(
            val isAbortForNewTransaction : Boolean = false,
            val isAbortTipping : Boolean = false)

    /**
     * Parameters for AskForTipAmount. updatedFromMap derives numberPlaceHolder from
     * numFractalDigits, so the two stay in step after an update.
     */
    data class TipPromptSettings(
        val topLinePromptIndex: Int = 0,
        val secondLinePromptIndex: Int = 43,
        val thirdLinePromptIndex: Int = 0,
        val maxNumIntDigits: Int = 8,
        val numFractalDigits: Int = 2,
        val numberPlaceHolder: String = "0.00",
    ) {
        // Values in the map that are missing, not integers or out of range keep the current setting.
        fun updatedFromMap(map: Map<String, Any?>): TipPromptSettings {
            // With no tipping settings entry, the same object is returned and the placeholder is
            // not recomputed.
            val tippingSettingsMap = map[TippingSettings.TIPPING_SETTINGS.dataKey] as Map<*, *>? ?: return this
            // Prompt indexes and the fraction digit count accept 0 and above, but maxNumIntDigits
            // needs at least 1. For example, maxNumIntDigits 0 keeps 8, and a prompt index of -1
            // keeps the current index.
            val topLinePromptIndex = (tippingSettingsMap[TippingSettings.TOP_LINE_PROMPT_INDEX.dataKey] as? Int)?.takeIf { it >= 0 } ?: topLinePromptIndex
            val secondLinePromptIndex = (tippingSettingsMap[TippingSettings.SECOND_LINE_PROMPT_INDEX.dataKey] as? Int)?.takeIf { it >= 0 } ?: secondLinePromptIndex
            val thirdLinePromptIndex = (tippingSettingsMap[TippingSettings.THIRD_LINE_PROMPT_INDEX.dataKey] as? Int)?.takeIf { it >= 0 } ?: thirdLinePromptIndex
            val maxNumIntDigits = (tippingSettingsMap[TippingSettings.MAX_NUM_INT_DIGITS.dataKey] as? Int)?.takeIf { it > 0 } ?: maxNumIntDigits
            val numFractalDigits = (tippingSettingsMap[TippingSettings.NUM_FRACTAL_DIGITS.dataKey] as? Int)?.takeIf { it >= 0 } ?: numFractalDigits
            return copy(
                topLinePromptIndex = topLinePromptIndex,
                secondLinePromptIndex = secondLinePromptIndex,
                thirdLinePromptIndex = thirdLinePromptIndex,
                maxNumIntDigits = maxNumIntDigits,
                numFractalDigits = numFractalDigits,
            ).let {
                // The placeholder has one zero per fraction digit: 2 gives "0.00", 3 gives
                // "0.000", and 0 gives "0".
                val placeHolder = if (it.numFractalDigits > 0) "0.${"0".repeat(it.numFractalDigits)}" else "0"
                it.copy(
                    numberPlaceHolder = placeHolder,
                )
            }
        }
    }
}
