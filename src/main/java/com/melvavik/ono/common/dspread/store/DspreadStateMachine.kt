/*
 * Reduces store actions for QPOS card terminals into the next DspreadData plus a list of follow-up
 * actions. consumeAction routes each action by type to one handler, which returns a state copy
 * with the commands to run; the device's reply arrives as another action. Four flows advance one
 * reply at a time this way: a connection handshake tracked by connectionStatus, a card transaction
 * tracked by transactionStep, terminal updates, and remote key injection. statusCheckId acts as a
 * generation counter, so bumping it cancels pending status checks. Handlers that read a terminal
 * from their action act only for DSPREAD.
 */
package com.melvavik.ono.common.dspread.store

import com.melvavik.ono.common.bluetooth.enums.BluetoothBondState
import com.melvavik.ono.common.bluetooth.store.BluetoothActions
import com.melvavik.ono.common.dspread.OnoDspreadUtils
import com.melvavik.ono.common.dspread.enums.ConnectionStatus
import com.melvavik.ono.common.dspread.enums.TransactionStep
import com.melvavik.ono.common.dspread.service.DspreadConstants
import com.melvavik.ono.common.dspread.service.qpos.IQposSDKService
import com.melvavik.ono.common.dspread.service.qpos.QposCommandType
import com.melvavik.ono.common.models.unaryMinus
import com.melvavik.ono.common.modules.transaction.models.RKIError
import com.melvavik.ono.common.dspread.service.qpos.QposConstants
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposTransactionResult
import com.melvavik.ono.common.dspread.store.helpers.CardPresentedOnDspread
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.rem
import com.melvavik.ono.common.modules.segment.Events
import com.melvavik.ono.common.modules.segment.SegmentCommands
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.TerminalCommands
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TerminalConfig
import com.melvavik.ono.common.modules.terminal.models.TerminalInfo
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.models.ActivityEvent
import com.melvavik.ono.common.modules.tlv.TLVUtils
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.TransactionCommands
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.models.Cancelled
import com.melvavik.ono.common.modules.transaction.models.Invalid
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.modules.transaction.models.TimedOut
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.queue.QueueActions
import com.melvavik.ono.common.queue.QueueCommand
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.store.StoreActions
import com.melvavik.ono.common.store.StoreData
import com.melvavik.ono.common.utils.Messages

/**
 * Holds no mutable fields of its own. Everything remembered between actions lives in the
 * DspreadData passed in and handed back in each StateMachineResult.
 */
internal object DspreadStateMachine : StateMachine<DspreadData> {

    override val name = "Dspread"
    /**
     * This is the default state the store starts from. TransactionConfig and the default
     * TerminalConfig supply the timeouts and settings handlers read until a SetTerminalConfig
     * tagged DSPREAD replaces them. emvConfigVersion and keyData stay null until the handshake and
     * key injection fill them in.
     */
    override val initialState = DspreadData(
        null, null, null, null,
        TransactionConfig(120, 5),
        PresentationMode.NFC,
        null, null,
        30, 1000, 500L,
        null,
        TerminalConfig(),
        null, 0, null, false, 0, null,
        emvConfigVersion = null,
        keyData = null
    )

    const val TAG = "OnoSDK> DspreadModule> StateMachine>"

    /**
     * This is the entry point for each store action. It takes this machine's DspreadData out of
     * the shared store data and routes the action by runtime type to a single handler. Branches
     * are tested top to bottom and the first match wins. An action type not listed leaves the
     * state unchanged and emits nothing.
     */
    override fun consumeAction(
        storeData: StoreData,
        action: Action
    ): StateMachineResult<DspreadData> {
        val oldState = castStoreData(storeData)

        return when {
            // Each connection handshake step issues the command whose reply triggers the next
            // step. The steps run in this order: ConnectTerminal, ConnectionInitialized,
            // QuickResetComplete, BuzzerStatusSet, ShutdownTimeSet, QposIdRetrieved,
            // EMVConfigVersionRetrieved, then QposInfoRetrieved.
            action is BluetoothActions.DeviceDiscovered -> discoveredDevice(oldState, action)
            action is TerminalCommands.ConnectTerminal -> connectTerminal(oldState, action)
            action is DspreadActions.ConnectionInitialized -> connectionInitialized(oldState)
            action is DspreadActions.BuzzerStatusSet -> buzzerStatusSet(oldState)
            action is DspreadActions.ShutdownTimeSet -> shutdownTimeSet(oldState)
            action is DspreadActions.QposIdRetrieved -> qposIdRetrieved(oldState, action)
            action is DspreadActions.QposInfoRetrieved -> qposInfoRetrieved(oldState, action)
            action is TerminalActions.EMVConfigVersionRetrieved -> emvConfigVersionRetrieved(
                action,
                oldState
            )
            action is DspreadActions.QposTerminalInfoRetrieved -> qposTerminalInfoRetrieved(
                oldState,
                action
            )
            action is DspreadActions.CheckTerminalStatus -> checkTerminalStatus(oldState, action)
            action is TerminalCommands.DisconnectTerminal -> disconnectTerminal(oldState, action)
            action is DspreadActions.QuickResetComplete -> quickResetComplete(oldState)
            action is DspreadActions.ChipFallback -> handleChipFallback(oldState, action)
            action is DspreadActions.NfcFallback -> handleNFCFallback(oldState, action)
            action is DspreadActions.SwipeRequestPin -> handleSwipeRequestPin(oldState, action)
            action is TerminalCommands.RequestTipAmount -> askForTip(oldState, action)
            // StartTransaction sets DO_TRADE. Device replies then move transactionStep through
            // steps such as SET_AMOUNT, AWAITING_CARD, REQUEST_EMV_APPLICATION, ENTER_PIN,
            // AUTHORIZE_TLV, SUBMIT_ARPC and FINALIZE_TLV. TransactionCompleted, a DSPREAD
            // transaction error, or a confirmed cancel sets COMPLETED.
            action is TransactionCommands.StartTransaction -> doTrade(oldState, action)
            action is DspreadActions.SetAmountRequested -> handleSetAmountRequest(oldState)
            action is DspreadActions.AwaitingCard -> awaitingCard(oldState)
            action is DspreadActions.CardPresented -> cardPresented(oldState, action)
            action is DspreadActions.RequestEMVApplication -> requestEMVSelection(oldState, action)
            action is TransactionCommands.SubmitEMVOption -> emvAppSelection(oldState, action)
            action is DspreadActions.RequestTime -> requestTime(oldState)
            action is DspreadActions.EnterPin -> pinEntry(oldState, action)
            action is DspreadActions.AuthorizationTLV -> authorizationTLV(oldState, action)
            action is TransactionCommands.SubmitArpc -> submitARPC(oldState, action)
            action is DspreadActions.FinalizationTLV -> finalizationTLV(oldState, action)
            action is TransactionCommands.TransactionCompleted -> transactionCompleted(
                oldState,
                action
            )
            action is TransactionCommands.AbortTransaction -> abortTransaction(oldState, action)
            action is DspreadActions.MessageTimeout -> messageTimeout(oldState, action)
            action is DspreadActions.CardStillExists -> cardStillExists(oldState, action)
            action is DspreadCommands.ShowMessage -> showingMessage(oldState, action)
            action is DspreadActions.EmvIccExceptionData -> emvIccExceptionData(oldState, action)
            action is DspreadActions.TransactionProcessing -> transactionProcessing(oldState)
            action is TransactionCommands.SignatureRequired -> signatureRequired(oldState)
            action is TransactionActions.FinalizeTransaction -> finalizeTransaction(
                oldState,
                action
            )
            action is DspreadActions.QposTransactionResult -> handleQposTransactionResult(
                oldState,
                action
            )
            // handleQposServiceError turns QposServiceBusy, QposExecutionTimeout and
            // QposStartTimeout back into QposError. The generic QueueActions further down are
            // first narrowed to QPOS commands before they are translated.
            action is DspreadActions.QposError -> handleQposError(oldState, action)
            action is DspreadActions.QposServiceBusy -> handleQposServiceBusy(oldState, action)
            action is DspreadActions.QposExecutionTimeout -> handleQposExecutionTimeout(
                oldState,
                action
            )
            action is DspreadActions.QposStartTimeout -> handleQposStartTimeout(oldState, action)
            action is DspreadActions.GotQposComm -> handleQposComm(oldState)
            action is TransactionActions.TransactionErrorOccurred -> handleDspreadTransactionError(
                oldState,
                action
            )
            action is TransactionActions.TransactionCancelled -> transactionCancelled(
                oldState,
                action
            )
            // PerformUpdate marks the terminal as updating, and PerformEMVAppUpdate records which
            // update is running. UpdateFinished reports back only while that record is set.
            action is TerminalCommands.PerformUpdate -> performUpdate(oldState, action)
            action is DspreadCommands.PerformEMVAppUpdate -> applyingUpdate(oldState, action)
            action is DspreadActions.UpdateFinished -> updatedFinished(oldState, action)
            action is TerminalActions.SetTerminalConfig -> setTerminalConfig(oldState, action)
            action is StoreActions.InitialState -> initialStateData(oldState)
            action is TerminalCommands.ActiveTerminalDisconnected -> activeTerminalDisconnected(
                oldState,
                action
            )
            action is QueueActions.StartTimeout -> startTimeout(oldState, action)
            action is QueueActions.ExecutionTimeout -> executionTimeout(oldState, action)
            action is QueueActions.ServiceBusy -> serviceBusy(oldState, action)
            // Key check values and key serial numbers are gathered into state so injectKeys can
            // compare them with the server response.
            action is TerminalCommands.GetKeyCheckValues -> handleGetKeyCheckValues(
                oldState,
                action
            )
            action is DspreadActions.GotKeySerialNumbers -> handleGotKeySerialNumbers(
                oldState,
                action
            )
            action is TerminalActions.GotKeyCheckValues -> handleGotKeyCheckValues(
                oldState,
                action
            )
            action is TerminalCommands.GetRkiData -> getRkiFiles(oldState, action)
            action is DspreadActions.RkiFiles -> processRkiFiles(oldState, action)
            action is TerminalCommands.ProcessRkiServerResponse -> injectKeys(oldState, action)
            action is DspreadActions.KeyInjectionSuccessful -> successKeyInjection(oldState)
            action is TerminalCommands.RkiError -> handleRkiError(oldState, action)
            action is DspreadActions.SetMasterKey -> setMasterKey(oldState, action)
            action is DspreadActions.UpdateIPEK -> updateIPEK(oldState, action)
            action is DspreadActions.MessageShown -> shownMessage(oldState, action)
            else -> StateMachineResult(oldState)
        }
    }

    /**
     * Reports the completion screen once per completed transaction. It fires when the terminal
     * confirms a message is showing, the step is COMPLETED, and transactionCompleted saved a
     * clientTransactionID and completed state. Clearing clientTransactionID makes any later
     * MessageShown fall through to the unchanged branch, so the report is not repeated.
     */
    private fun shownMessage(
        oldState: DspreadData,
        action: DspreadActions.MessageShown
    ): StateMachineResult<DspreadData> {
        val clientTransactionId = oldState.clientTransactionID
        val transactionState = oldState.completedTransactionState

        return if (action.isMessageShowing &&
            clientTransactionId != null &&
            transactionState != null &&
            oldState.transactionStep == TransactionStep.COMPLETED
        ) {
            StateMachineResult(
                newState = oldState.copy(clientTransactionID = null),
                actions = listOf(
                    TransactionActions.CompletedScreenShownOnTerminal(
                        clientTransactionId = clientTransactionId,
                        transactionState = transactionState
                    )
                )
            )
        } else {
            StateMachineResult(newState = oldState)
        }
    }

    /**
     * Dspread terminals cannot prompt for a tip. A tip request addressed to one is answered with
     * AskForTipUnsupported instead of a device command. Requests for other manufacturers are
     * ignored here.
     */
    private fun askForTip(
        oldState: DspreadData,
        action: TerminalCommands.RequestTipAmount
    ): StateMachineResult<DspreadData> {
        return if (action.terminal.isDspreadTerminal()) {
            StateMachineResult(
                newState = oldState,
                actions = listOf(TerminalActions.AskForTipUnsupported())
            )
        } else StateMachineResult(newState = oldState)
    }

    /**
     * The only effect is bumping statusCheckId. A pending DelayCheckTerminalStatus still carries
     * the old id, so checkTerminalStatus drops it and polling stops for the lost terminal.
     * Example: a check scheduled with id 4 arrives after the id moved to 5, and 4 differs from 5,
     * so nothing is sent.
     */
    private fun activeTerminalDisconnected(
        oldState: DspreadData,
        action: TerminalCommands.ActiveTerminalDisconnected
    ): StateMachineResult<DspreadData> {
        return if (action.terminal.isDspreadTerminal()) {
            StateMachineResult(
                oldState.copy(
                    statusCheckId = oldState.statusCheckId + 1
                )
            )
        } else StateMachineResult(oldState)
    }

    /**
     * On store initialisation, publishes the default TerminalConfig tagged DSPREAD. If that action
     * comes back through consumeAction, setTerminalConfig applies it, including its transaction
     * timeout.
     */
    private fun initialStateData(oldState: DspreadData): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState,
            actions = listOf(
                TerminalActions.SetTerminalConfig(
                    manufacturer = Manufacturer.DSPREAD,
                    config = oldState.terminalConfig
                )
            )
        )
    }

    /**
     * Applies only configs tagged DSPREAD. The timeout is copied into transactionConfig because
     * doTrade and handleSwipeRequestPin read it from there, not from terminalConfig. The other
     * transactionConfig fields are kept.
     */
    private fun setTerminalConfig(
        oldState: DspreadData,
        action: TerminalActions.SetTerminalConfig
    ): StateMachineResult<DspreadData> {
        return if (action.manufacturer == Manufacturer.DSPREAD) {
            val newState = oldState.copy(
                transactionConfig = oldState.transactionConfig
                    .copy(
                        transactionTimeout = action.config.transactionTimeoutInSeconds
                    ),
                terminalConfig = action.config
            )

            StateMachineResult(newState = newState)
        } else StateMachineResult(newState = oldState)
    }

    /**
     * Records the update being applied. updatedFinished uses this value both as its guard and as
     * the update it reports, so an UpdateFinished arriving while it is null is ignored.
     */
    private fun applyingUpdate(
        oldState: DspreadData,
        action: DspreadCommands.PerformEMVAppUpdate
    ): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState.copy(
                busyApplyingUpdate = action.availableUpdate
            )
        )
    }

    /**
     * isCurrentTerminalUpdating makes checkTerminalStatus skip status polls until updatedFinished
     * clears it. The update itself is forwarded unchanged to the device command.
     */
    private fun performUpdate(
        oldState: DspreadData,
        action: TerminalCommands.PerformUpdate
    ): StateMachineResult<DspreadData> {
        return if (action.terminal.manufacturer == Manufacturer.DSPREAD) {
            val newState = oldState.copy(isCurrentTerminalUpdating = true)

            StateMachineResult(
                newState = newState,
                actions = listOf(
                    DspreadCommands.PerformUpdate(
                        action.availableUpdate
                    )
                )
            )
        } else StateMachineResult(newState = oldState)
    }

    /**
     * Clears both update markers and bumps statusCheckId to discard pending checks. It then
     * re-reads the EMV config version and reports the outcome. That reply reaches
     * emvConfigVersionRetrieved outside the handshake, which stores the version and emits a status
     * check carrying the new id, so polling resumes.
     */
    private fun updatedFinished(
        oldState: DspreadData,
        action: DspreadActions.UpdateFinished
    ): StateMachineResult<DspreadData> {

        return if (oldState.busyApplyingUpdate != null) {

            StateMachineResult(
                newState = oldState.copy(
                    isCurrentTerminalUpdating = false,
                    statusCheckId = oldState.statusCheckId + 1,
                    busyApplyingUpdate = null
                ),
                actions = listOf(
                    DspreadCommands.RetrieveLatestEMVUpdatePerformed(),
                    TerminalActions.UpdateFinished(
                        availableUpdate = oldState.busyApplyingUpdate,
                        wasSuccessful = action.wasSuccessful,
                        errorMessage = action.error,
                        manufacturer = Manufacturer.DSPREAD
                    )
                )
            )
        } else StateMachineResult(newState = oldState)
    }

    /**
     * Follows the buzzer setting by moving to SETTING_SHUTDOWN and sending the configured shutdown
     * time. Unlike quickResetComplete, it does not check the current connectionStatus first.
     */
    private fun buzzerStatusSet(oldState: DspreadData): StateMachineResult<DspreadData> {
        val newState = oldState.copy(connectionStatus = ConnectionStatus.SETTING_SHUTDOWN)

        return StateMachineResult(
            newState = newState,
            actions = listOf(
                DspreadCommands.SetShutdownTime(oldState.terminalConfig.shutdownTimeInSeconds),
                TerminalActions.ConnectingMessageUpdated("Setting shutdown time...")
            )
        )
    }

    /**
     * Asks the device for its id. The reply arrives as QposIdRetrieved and moves the handshake on.
     */
    private fun shutdownTimeSet(oldState: DspreadData): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState.copy(connectionStatus = ConnectionStatus.GETTING_ID),
            actions = listOf(
                TerminalActions.ConnectingMessageUpdated("Getting id..."),
                DspreadCommands.GetQposId()
            )
        )
    }

    /**
     * Turns a failed chip read into a fallback notice tagged CHIP, with a default text when the
     * message is null. handleQposTransactionResult raises ChipFallback for several chip results.
     * State is not touched, so transactionStep stays where it was.
     */
    private fun handleChipFallback(
        oldState: DspreadData,
        action: DspreadActions.ChipFallback
    ): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState,
            actions = listOf(
                TransactionActions.TransactionFallback(
                    message = action.message ?: "Chip read failed",
                    presentationMode = PresentationMode.CHIP
                )
            )
        )
    }

    /**
     * Same as the chip case but tagged NFC. handleQposTransactionResult raises NfcFallback when
     * the result is NFC_TERMINATED.
     */
    private fun handleNFCFallback(
        oldState: DspreadData,
        action: DspreadActions.NfcFallback
    ): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState,
            actions = listOf(
                TransactionActions.TransactionFallback(
                    message = action.message ?: "NFC read failed",
                    presentationMode = PresentationMode.NFC
                )
            )
        )
    }

    /**
     * A swiped card needs a PIN. The trade data is kept so authorizationTLV can pass it on later.
     * The PIN prompt reuses the transaction timeout and the key index from terminalConfig.
     */
    private fun handleSwipeRequestPin(
        oldState: DspreadData,
        action: DspreadActions.SwipeRequestPin
    ): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState.copy(tradeData = action.tradeData),
            actions = listOf(
                DspreadCommands.RequestPin(
                    maskedPan = action.maskedPan,
                    timeout = oldState.transactionConfig.transactionTimeout,
                    keyIndex = oldState.terminalConfig.keyIndex
                )
            )
        )
    }

    /**
     * Acts only while presentationMode is NFC. If the card is still present after the NFC read,
     * the batch data is discarded with a prompt to use chip. If it has been taken away, the NFC
     * presentation is announced and the batch data fetched. In other modes the check is ignored.
     */
    private fun cardStillExists(
        oldState: DspreadData,
        action: DspreadActions.CardStillExists
    ): StateMachineResult<DspreadData> {
        return if (oldState.presentationMode == PresentationMode.NFC) {
            if (action.cardStillPresent) {
                StateMachineResult(
                    newState = oldState,
                    actions = listOf(
                        DspreadCommands.DiscardNFCBatchData(
                            message = "Use Chip not NFC"
                        )
                    )
                )
            } else {
                StateMachineResult(
                    newState = oldState,
                    actions = listOf(
                        TransactionActions.CardPresented(PresentationMode.NFC),
                        DspreadCommands.FetchNFCBatchData()
                    )
                )
            }
        } else StateMachineResult(newState = oldState)
    }

    /**
     * Shows the processing message on a Dspread terminal with no timeout of its own. It passes
     * along the state's maximumMessageTimeout and defaultDelayTimeout.
     */
    private fun finalizeTransaction(
        oldState: DspreadData,
        action: TransactionActions.FinalizeTransaction
    ): StateMachineResult<DspreadData> {
        return if (action.terminal.isDspreadTerminal()) {

            StateMachineResult(
                newState = oldState,
                actions = listOf(
                    DspreadCommands.ShowMessage(
                        message = Messages.Terminal.TERMINAL_PROCESSING,
                        timeoutInSeconds = null,
                        maximumMessageTimeout = oldState.maximumMessageTimeout,
                        timeoutDelay = oldState.defaultDelayTimeout
                    )
                )
            )
        } else StateMachineResult(newState = oldState)
    }

    /**
     * Shows the signature prompt only while a transaction step is set; with no step the request is
     * ignored. The step's value is not inspected, so COMPLETED still shows the prompt.
     */
    private fun signatureRequired(
        oldState: DspreadData
    ): StateMachineResult<DspreadData> {
        return oldState.transactionStep?.let {
            StateMachineResult(
                newState = oldState,
                actions = listOf(
                    DspreadCommands.ShowMessage(
                        message = Messages.Terminal.TERMINAL_SIGNATURE_REQUIRED,
                        timeoutInSeconds = null,
                        maximumMessageTimeout = oldState.maximumMessageTimeout,
                        timeoutDelay = oldState.defaultDelayTimeout
                    )
                )
            )
        } ?: StateMachineResult(newState = oldState)
    }

    /**
     * A message timeout changes nothing. The state, including shownMessage, is returned as is.
     */
    private fun messageTimeout(
        oldState: DspreadData,
        action: DspreadActions.MessageTimeout
    ): StateMachineResult<DspreadData> {
        return StateMachineResult(oldState)
    }

    /**
     * Remembers the last message sent to the terminal screen. doTrade clears it at the start of
     * each transaction.
     */
    private fun showingMessage(
        oldState: DspreadData,
        action: DspreadCommands.ShowMessage
    ): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState.copy(shownMessage = action.message)
        )
    }

    /**
     * The response depends on the step. In PROCESSING, EMV_APPLICATION_SELECTED, SUBMIT_ARPC and
     * COMPLETED the data is ignored. In ENTER_PIN it ends the transaction. In any other step,
     * including no transaction, it resets the device and reports an unreadable card, with the
     * action's text as debugging info.
     */
    private fun emvIccExceptionData(
        oldState: DspreadData,
        action: DspreadActions.EmvIccExceptionData
    ): StateMachineResult<DspreadData> {
        return when (oldState.transactionStep) {
            TransactionStep.PROCESSING -> StateMachineResult(newState = oldState)
            TransactionStep.EMV_APPLICATION_SELECTED -> StateMachineResult(newState = oldState)
            TransactionStep.ENTER_PIN -> {
                // Reads the TVR bit that getBitAtPosition selects with arguments 3 and 3. A null
                // tvr gives null, which is not true, so the error falls back to PinTimeout.
                val removalCheck = action.tvr?.let { TLVUtils.getBitAtPosition(it, 3, 3) }
                val error = if (removalCheck == true) {
                    TerminalError.CardRemoved()
                } else {
                    TerminalError.PinTimeout()
                }

                StateMachineResult(
                    newState = oldState,
                    actions = listOf(
                        TransactionActions.TransactionErrorOccurred(
                            error,
                            Manufacturer.DSPREAD
                        )
                    )
                )
            }
            TransactionStep.SUBMIT_ARPC -> StateMachineResult(newState = oldState)
            TransactionStep.COMPLETED -> StateMachineResult(newState = oldState)
            else -> {
                StateMachineResult(
                    newState = oldState,
                    actions = listOf(
                        DspreadCommands.ResetQpos(),
                        TransactionActions.TransactionErrorOccurred(
                            TerminalError.CouldNotReadCard("${action}"),
                            Manufacturer.DSPREAD
                        )
                    )
                )
            }
        }
    }

    /**
     * Moves to PROCESSING and reports it. While in this step, emvIccExceptionData ignores ICC
     * exception data.
     */
    private fun transactionProcessing(oldState: DspreadData): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState.copy(transactionStep = TransactionStep.PROCESSING),
            actions = listOf(
                TransactionActions.TransactionProcessing()
            )
        )
    }

    /**
     * Turns a Bluetooth discovery into TerminalAvailable only for devices OnoDspreadUtils
     * recognises as Dspread. The serial number is read from the device. The terminal is marked
     * paired only when the bond state is STATE_PAIRED.
     */
    private fun discoveredDevice(
        oldState: DspreadData,
        action: BluetoothActions.DeviceDiscovered
    ): StateMachineResult<DspreadData> {
        return if (OnoDspreadUtils.checkDeviceIsDspread(action.discoveredDevice)) {
            val terminal = Terminal(
                address = action.discoveredDevice.address,
                serialNumber = OnoDspreadUtils.serialNumberFromDevice(action.discoveredDevice),
                manufacturer = Manufacturer.DSPREAD,
                model = TerminalModel.QPOS,
                isPaired = action.discoveredDevice.bondState == BluetoothBondState.STATE_PAIRED
            )
            StateMachineResult(
                newState = oldState,
                actions = listOf(TerminalActions.TerminalAvailable(terminal = terminal))
            )
        } else StateMachineResult(newState = oldState)
    }

    /**
     * Once the link is up, the first handshake step is a quick reset. quickResetComplete continues
     * only while the status is still QUICK_RESET.
     */
    private fun connectionInitialized(oldState: DspreadData): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState.copy(connectionStatus = ConnectionStatus.QUICK_RESET),
            actions = listOf(
                DspreadCommands.QuickResetQpos(),
                TerminalActions.ConnectingMessageUpdated(message = "Clearing terminal state...")
            )
        )
    }

    /**
     * The QUICK_RESET guard keeps a quick-reset reply from restarting configuration when it
     * arrives outside the handshake or after an error cleared connectionStatus. Otherwise the
     * buzzer is set from terminalConfig.enableSound.
     */
    private fun quickResetComplete(oldState: DspreadData): StateMachineResult<DspreadData> {
        return if (oldState.connectionStatus == ConnectionStatus.QUICK_RESET) {
            val newState =
                oldState.copy(connectionStatus = ConnectionStatus.SETTING_BUZZER_STATUS)

            StateMachineResult(
                newState = newState,
                actions = listOf(
                    DspreadCommands.SetBuzzerStatus(oldState.terminalConfig.enableSound),
                    TerminalActions.ConnectingMessageUpdated(message = "Setting terminal config...")
                )
            )
        } else StateMachineResult(newState = oldState)
    }

    /**
     * Publishes the raw id response as additional terminal info and adds serial-number updates
     * only for values actually present. It then asks for the latest EMV update performed. Setting
     * GETTING_EMV_CONFIG_VERSION makes emvConfigVersionRetrieved treat that reply as a handshake
     * step.
     */
    private fun qposIdRetrieved(
        oldState: DspreadData,
        action: DspreadActions.QposIdRetrieved
    ): StateMachineResult<DspreadData> {

        // These three actions always come first. The optional serial-number updates are appended
        // after them in the order below.
        var actions: List<Action> = listOf(
            TerminalActions.TerminalInfoUpdated(
                info = TerminalInfo(
                    null, null, null, null, null, null, null, null, null, null,
                    additionalInfo = action.info.toMap()
                )
            ),
            TerminalActions.ConnectingMessageUpdated(message = "Getting emv config version..."),
            DspreadCommands.RetrieveLatestEMVUpdatePerformed()
        )

        OnoDspreadUtils.serialNumberFromIDResponse(action.info)?.let { serialNumber ->
            actions = actions + TerminalActions.SerialNumberUpdated(serialNumber)
        }

        // Appends the FQ serial only when the QPOS_ID entry is present. A missing entry casts to
        // null and leaves actions unchanged.
        actions =
            (action.info[DspreadConstants.QPOS_ID] as String?)?.let { fqSerialNumber ->
                actions + TerminalActions.FQSerialNumberUpdated(fqSerialNumber)
            } ?: actions
        // The FQ model added here is QPOS_MINI, while connectTerminal and discoveredDevice report
        // the model as QPOS.
        actions = actions + TerminalActions.FQModelUpdated(fqTerminalModel = TerminalModel.QPOS_MINI)

        val newState =
            oldState.copy(connectionStatus = ConnectionStatus.GETTING_EMV_CONFIG_VERSION)

        return StateMachineResult(
            newState = newState,
            actions = actions
        )
    }

    /**
     * Takes the action before the state, unlike the other handlers. During the handshake, a
     * DSPREAD version is stored and the device info is requested next. Outside the handshake, the
     * version is stored and CheckTerminalStatus is emitted with the current statusCheckId, which
     * matches, so a poll runs at once. Versions from other manufacturers are ignored in both
     * cases.
     */
    private fun emvConfigVersionRetrieved(
        action: TerminalActions.EMVConfigVersionRetrieved,
        oldState: DspreadData
    ): StateMachineResult<DspreadData> {
        return if (oldState.connectionStatus == ConnectionStatus.GETTING_EMV_CONFIG_VERSION) {
            if (action.manufacturer == Manufacturer.DSPREAD) {

                val newState = oldState.copy(
                    connectionStatus = ConnectionStatus.GETTING_INFO,
                    emvConfigVersion = action.version
                )

                StateMachineResult(
                    newState = newState,
                    actions = listOf(DspreadCommands.GetQposInfo())
                )
            } else {
                StateMachineResult(newState = oldState)
            }
        } else {
            if (action.manufacturer == Manufacturer.DSPREAD) {
                StateMachineResult(
                    newState = oldState.copy(emvConfigVersion = action.version),
                    actions = listOf(DspreadActions.CheckTerminalStatus(oldState.statusCheckId))
                )
            } else {
                StateMachineResult(newState = oldState)
            }
        }
    }

    /**
     * This is the final handshake step. Clearing connectionStatus and the terminal makes
     * handleQposError stop treating errors as connection failures; the retry counter and awake
     * timer are also reset. The scheduled check carries oldState.statusCheckId + 1, equal to the
     * stored id, so it is the only check that will run.
     */
    private fun qposInfoRetrieved(
        oldState: DspreadData,
        action: DspreadActions.QposInfoRetrieved
    ): StateMachineResult<DspreadData> {

        val newState = oldState.copy(
            connectionStatus = null,
            terminalKeptAwakeLength = null,
            connectionsAttempted = 0,
            currentlyConnectingTerminal = null,
            statusCheckId = oldState.statusCheckId + 1
        )

        return StateMachineResult(
            newState = newState,
            actions = listOf(
                TerminalActions.TerminalInfoUpdated(
                    info = OnoDspreadUtils.qposResponseToTerminalInfo(
                        action.info,
                        action.sdkVersion,
                        oldState.emvConfigVersion
                    )
                ),
                TerminalActions.TerminalConnected(),
                DspreadCommands.DelayCheckTerminalStatus(
                    delay = oldState.terminalConfig.statusCheckDelay,
                    statusCheckId = oldState.statusCheckId + 1
                )
            )
        )
    }

    /**
     * Runs after each status poll, which always adds statusCheckDelay to the awake timer and bumps
     * statusCheckId. Example with delay 10 and stayConnectedLength 30: polls give 10 and 20, both
     * under 30, so polling continues. The third gives 30, so the terminal stays only if charging;
     * otherwise it disconnects.
     */
    private fun qposTerminalInfoRetrieved(
        oldState: DspreadData,
        action: DspreadActions.QposTerminalInfoRetrieved
    ): StateMachineResult<DspreadData> {

        // A null timer counts as zero. The first poll after connecting, after a completed
        // transaction, or after a charging reset therefore starts from statusCheckDelay.
        val timeAwoke = (oldState.terminalKeptAwakeLength ?: 0L) +
            oldState.terminalConfig.statusCheckDelay
        val terminalInfo = OnoDspreadUtils.qposResponseToTerminalInfo(
            action.info,
            action.sdkVersion,
            oldState.emvConfigVersion
        )

        val newState =
            oldState.copy(
                terminalKeptAwakeLength = timeAwoke,
                statusCheckId = oldState.statusCheckId + 1
            )

        // Branch order matters. An active transaction wins over the timer, and charging is checked
        // only once the timer has reached stayConnectedLength.
        return when {
            // No new poll is scheduled here and the id is still bumped, so polling stops until
            // transactionCompleted schedules a fresh check.
            oldState.transactionStep != null &&
                oldState.transactionStep != TransactionStep.COMPLETED -> {
                // Terminal busy during transaction process
                StateMachineResult(
                    newState = newState
                )
            }
            timeAwoke < oldState.terminalConfig.stayConnectedLength -> {
                StateMachineResult(
                    newState = newState,
                    actions = listOf(
                        TerminalActions.TerminalInfoUpdated(
                            info = terminalInfo

                        ),
                        DspreadCommands.DelayCheckTerminalStatus(
                            delay = oldState.terminalConfig.statusCheckDelay,
                            statusCheckId = oldState.statusCheckId + 1
                        )
                    )
                )
            }
            // A null isCharging counts as not charging. Clearing the timer here restarts the
            // stayConnectedLength count on the next poll.
            terminalInfo.isCharging == true -> {
                // Keep the terminal awake while it's charging
                StateMachineResult(
                    newState = newState.copy(
                        terminalKeptAwakeLength = null
                    ),
                    actions = listOf(
                        TerminalActions.TerminalInfoUpdated(
                            info = terminalInfo

                        ),
                        DspreadCommands.DelayCheckTerminalStatus(
                            delay = oldState.terminalConfig.statusCheckDelay,
                            statusCheckId = oldState.statusCheckId + 1
                        )
                    )
                )
            }
            else -> {
                // Terminal has been sitting too long without charging. Disconnect.
                StateMachineResult(
                    newState = newState.copy(connectionStatus = ConnectionStatus.DISCONNECTING),
                    actions = listOf(
                        TerminalActions.ConnectingMessageUpdated(
                            message = "Disconnecting..."
                        ),
                        DspreadCommands.Disconnect()
                    )
                )
            }
        }
    }

    /**
     * Drops the check during an active transaction or an update. Otherwise it runs the poll only
     * when the check's statusCheckId equals the stored one. Example: qposInfoRetrieved stores 3
     * and schedules a check with 3; if activeTerminalDisconnected moves the id to 4 first, the
     * check with 3 reaches the last branch and polling ends.
     */
    private fun checkTerminalStatus(
        oldState: DspreadData,
        action: DspreadActions.CheckTerminalStatus
    ): StateMachineResult<DspreadData> {

        return when {
            oldState.transactionStep != null &&
                oldState.transactionStep != TransactionStep.COMPLETED -> {
                // Terminal busy during transaction process
                StateMachineResult(
                    newState = oldState
                )
            }
            oldState.isCurrentTerminalUpdating -> {
                StateMachineResult(newState = oldState)
            }
            action.statusCheckId == oldState.statusCheckId -> {
                StateMachineResult(
                    newState = oldState,
                    actions = listOf(
                        DspreadCommands.CheckTerminalStatus()
                    )
                )
            }
            else -> {
                StateMachineResult(newState = oldState)
            }
        }
    }

    /**
     * Starts the handshake by setting INITIALIZING and remembering the terminal, so
     * handleQposError can reconnect to it. emvConfigVersion is cleared so the new device's version
     * is read afresh.
     */
    private fun connectTerminal(
        oldState: DspreadData,
        action: TerminalCommands.ConnectTerminal
    ): StateMachineResult<DspreadData> {
        return if (action.terminal.isDspreadTerminal()) {
            val newState = oldState
                .copy(
                    connectionStatus = ConnectionStatus.INITIALIZING,
                    currentlyConnectingTerminal = action.terminal,
                    emvConfigVersion = null
                )

            StateMachineResult(
                newState = newState,
                actions = listOf(
                    TerminalActions.ModelUpdated(terminalModel = TerminalModel.QPOS),
                    DspreadCommands.ConnectQpos(address = action.terminal.address),
                    TerminalActions.ConnectingMessageUpdated(message = "Connecting...")
                )
            )
        } else StateMachineResult(newState = oldState)
    }

    private fun disconnectTerminal(
        oldState: DspreadData,
        action: TerminalCommands.DisconnectTerminal
    ): StateMachineResult<DspreadData> {
        // The terminal may be null. A null result is not equal to true, so only a known Dspread
        // terminal is disconnected.
        return if (action.terminal?.isDspreadTerminal() == true) {
            val newState =
                oldState.copy(connectionStatus = ConnectionStatus.DISCONNECTING)

            StateMachineResult(
                newState = newState,
                actions = listOf(
                    TerminalActions.ConnectingMessageUpdated(message = "Disconnecting..."),
                    DspreadCommands.Disconnect()
                )
            )
        } else StateMachineResult(newState = oldState)
    }

    /**
     * Stores the amount and currency for handleSetAmountRequest, which sends them when the device
     * asks. It also clears tradeData and shownMessage left by an earlier transaction. The trade
     * command carries the current transactionConfig and the key index from terminalConfig.
     */
    private fun doTrade(
        oldState: DspreadData,
        action: TransactionCommands.StartTransaction
    ): StateMachineResult<DspreadData> {
        return if (action.terminal.isDspreadTerminal()) {

            val newState =
                oldState
                    .copy(
                        transactionStep = TransactionStep.DO_TRADE,
                        transactionAmountInCents = action.transaction.amountInCents,
                        transactionCurrency = action.transaction.currency,
                        tradeData = null,
                        shownMessage = null,
                        cardPresentationMode = action.cardPresentationMode
                    )

            StateMachineResult(
                newState = newState,
                actions = listOf(
                    DspreadCommands.DoTrade(
                        transaction = action.transaction,
                        transactionConfig = oldState.transactionConfig,
                        cardPresentationMode = action.cardPresentationMode,
                        keyIndex = oldState.terminalConfig.keyIndex
                    )
                )
            )
        } else StateMachineResult(newState = oldState)
    }

    /**
     * The device asks for the amount after DoTrade. With both values stored, the step moves to
     * SET_AMOUNT and they are sent. Otherwise a validation error is raised: a null amount gives
     * Invalid.Amount even if currency is also null, and a stored amount with null currency gives
     * Invalid.Currency. For amount 500 and no currency, the debug text ends with amount=500
     * currency=null.
     */
    private fun handleSetAmountRequest(oldState: DspreadData): StateMachineResult<DspreadData> {
        return if (oldState.transactionAmountInCents != null &&
            oldState.transactionCurrency != null
        ) {
            StateMachineResult(
                newState = oldState
                    .copy(transactionStep = TransactionStep.SET_AMOUNT),
                actions = listOf(
                    TransactionActions.Initialized(message = "Transaction initialized"),
                    DspreadCommands.SetAmount(
                        oldState.transactionAmountInCents!!,
                        oldState.transactionCurrency!!
                    )
                )
            )
        } else {
            val error = "Transaction details not available " +
                "amount=${oldState.transactionAmountInCents} " +
                "currency=${oldState.transactionCurrency}"

            val validationError = if (oldState.transactionAmountInCents != null) {
                Invalid.Currency(
                    null,
                    debuggingInfo = error
                )
            } else {
                Invalid.Amount(
                    null,
                    debuggingInfo = error
                )
            }
            StateMachineResult(
                newState = oldState,
                actions = listOf(
                    TransactionActions.TransactionErrorOccurred(
                        errorDetails = validationError,
                        terminalManufacturer = Manufacturer.DSPREAD
                    )
                )
            )
        }
    }

    /**
     * Moves to AWAITING_CARD. In this step, handleQposError turns CMD_TIMEOUT into a timed-out
     * cancellation, a TERMINATED result becomes TimedOut.AwaitingCard, and a transaction error
     * resets the device.
     */
    private fun awaitingCard(oldState: DspreadData): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState.copy(transactionStep = TransactionStep.AWAITING_CARD),
            actions = listOf(TransactionActions.AwaitingCard(null))
        )
    }

    private fun cardPresented(
        oldState: DspreadData,
        action: DspreadActions.CardPresented
    ): StateMachineResult<DspreadData> {
        // Card presentation is handled entirely by CardPresentedOnDspread. Its result is returned
        // without changes.
        return CardPresentedOnDspread.result(oldState, action)
    }

    /**
     * Asks the app to choose an EMV application. A second request arriving after a choice was
     * submitted, with the step at EMV_APPLICATION_SELECTED, is reported as the card being removed
     * instead of prompting again.
     */
    private fun requestEMVSelection(
        oldState: DspreadData,
        action: DspreadActions.RequestEMVApplication
    ): StateMachineResult<DspreadData> {
        return if (oldState.transactionStep == TransactionStep.EMV_APPLICATION_SELECTED) {
            StateMachineResult(
                newState = oldState,
                actions = listOf(
                    TransactionActions.TransactionErrorOccurred(
                        errorDetails = TerminalError.CardRemoved(
                            debuggingInfo =
                                "Got request emv, but was already in state REQUEST_EMV_APPLICATION"
                        ),
                        terminalManufacturer = Manufacturer.DSPREAD
                    )
                )
            )
        } else {
            StateMachineResult(
                newState = oldState
                    .copy(transactionStep = TransactionStep.REQUEST_EMV_APPLICATION),
                actions = listOf(
                    TransactionActions.AwaitingEMVSelection(
                        emvApplicationsList = action.emvApplicationsList
                    )
                )
            )
        }
    }

    /**
     * Forwards the chosen application to the device and records EMV_APPLICATION_SELECTED.
     * requestEMVSelection and emvIccExceptionData both check for that step.
     */
    private fun emvAppSelection(
        oldState: DspreadData,
        action: TransactionCommands.SubmitEMVOption
    ): StateMachineResult<DspreadData> {
        return if (action.terminal.isDspreadTerminal()) {
            StateMachineResult(
                newState = oldState
                    .copy(transactionStep = TransactionStep.EMV_APPLICATION_SELECTED),
                actions = listOf(
                    DspreadCommands.SubmitEMVOption(action.emvOption)
                )
            )
        } else StateMachineResult(newState = oldState)
    }

    /**
     * Answers the device's time request by sending the time, and records REQUEST_TIME.
     */
    private fun requestTime(
        oldState: DspreadData
    ): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState.copy(transactionStep = TransactionStep.REQUEST_TIME),
            actions = listOf(
                DspreadCommands.SetTime()
            )
        )
    }

    /**
     * Records ENTER_PIN. While in this step, a TERMINATED result is ignored and ICC exception data
     * ends the transaction as card removed or PIN timeout.
     */
    private fun pinEntry(
        oldState: DspreadData,
        action: DspreadActions.EnterPin
    ): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState.copy(transactionStep = TransactionStep.ENTER_PIN),
            actions = listOf(
                TransactionActions.AwaitingPinEntry(
                    isLastPinEntry = action.isLastPintEntry
                )
            )
        )
    }

    /**
     * Passes the authorization TLV up with the stored trade data. For NFC, the processing message
     * is shown with twice the default delay and the masked PAN is derived from the stored trade
     * data. For other modes, the masked PAN comes from the action.
     */
    private fun authorizationTLV(
        oldState: DspreadData,
        action: DspreadActions.AuthorizationTLV
    ): StateMachineResult<DspreadData> {
        val actions =
            if (oldState.presentationMode == PresentationMode.NFC) {
                listOf(
                    DspreadCommands.ShowMessage(
                        message = Messages.Terminal.TERMINAL_PROCESSING,
                        timeoutInSeconds = null,
                        maximumMessageTimeout = oldState.maximumMessageTimeout,
                        timeoutDelay = oldState.defaultDelayTimeout * 2
                    ),
                    TransactionActions.AuthorizationData(
                        authorizationTLV = action.authorizationTLV,
                        tradeData = oldState.tradeData,
                        maskedPan = OnoDspreadUtils.getMaskedPan(oldState.tradeData)
                    )
                )
            } else {
                listOf(
                    TransactionActions.AuthorizationData(
                        authorizationTLV = action.authorizationTLV,
                        tradeData = oldState.tradeData,
                        maskedPan = action.maskedPan
                    )
                )
        }

        return StateMachineResult(
            newState = oldState.copy(transactionStep = TransactionStep.AUTHORIZE_TLV),
            actions = actions
        )
    }

    /**
     * For NFC the ARPC is not sent to the card; the flow goes straight to the signature check and
     * the step is left unchanged. For other modes, the step becomes SUBMIT_ARPC and the ARPC goes
     * to the device.
     */
    private fun submitARPC(
        oldState: DspreadData,
        action: TransactionCommands.SubmitArpc
    ): StateMachineResult<DspreadData> {
        return if (action.terminal.isDspreadTerminal()) {
            when (oldState.presentationMode) {
                PresentationMode.NFC -> {
                    StateMachineResult(
                        newState = oldState,
                        actions = listOf(
                            TransactionActions.CheckSignatureRequirement()
                        )
                    )
                }
                else -> {
                    StateMachineResult(
                        newState = oldState
                            .copy(transactionStep = TransactionStep.SUBMIT_ARPC),
                        actions = listOf(
                            DspreadCommands.SubmitARPC(action.authorizationARPC)
                        )
                    )
                }
            }
        } else StateMachineResult(newState = oldState)
    }

    /**
     * Records FINALIZE_TLV and forwards the finalization TLV together with the device's reversal
     * flag.
     */
    private fun finalizationTLV(
        oldState: DspreadData,
        action: DspreadActions.FinalizationTLV
    ): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState.copy(transactionStep = TransactionStep.FINALIZE_TLV),
            actions = listOf(
                TransactionActions.FinalizationTLV(
                    finalizationTLV = action.finalizeTLV,
                    isReversalTLV = action.isReversalTLV
                )
            )
        )
    }

    /**
     * Ignored when no transaction step is set. With alsoCancelTransaction, the step becomes
     * CANCELLING, so the next device communication, error or DSPREAD TransactionCancelled confirms
     * the cancel. Without it, the step is cleared to null and handleQposTransactionResult ignores
     * further results. Queued device commands are cleared before the cancel is sent.
     */
    private fun abortTransaction(
        oldState: DspreadData,
        action: TransactionCommands.AbortTransaction
    ): StateMachineResult<DspreadData> {
        return if (action.terminal.isDspreadTerminal() &&
            oldState.transactionStep != null
        ) {

            val newState = if (action.alsoCancelTransaction) {
                oldState.copy(transactionStep = TransactionStep.CANCELLING)
            } else {
                oldState.copy(transactionStep = null)
            }

            StateMachineResult(
                newState = newState,
                actions = listOf(
                    DspreadCommands.ClearAllQposCommands(),
                    DspreadCommands.CancelTrade(action.errorDetails)
                )
            )
        } else StateMachineResult(newState = oldState)
    }

    /**
     * Saves the client transaction id and final state for shownMessage, clears the awake timer and
     * bumps statusCheckId. It then shows the result for transactionFinalMessageLinger seconds and
     * restarts polling with the new id. For a CHIP transaction, the message is chosen as if the
     * card is still inserted.
     */
    private fun transactionCompleted(
        oldState: DspreadData,
        action: TransactionCommands.TransactionCompleted
    ): StateMachineResult<DspreadData> {
        return when {
            // terminal can be null. The null check comes first, so isDspreadTerminal runs only on
            // an actual terminal.
            action.terminal != null && action.terminal.isDspreadTerminal() -> {

                val messageToDisplay = OnoDspreadUtils.messageForCompletedTransaction(
                    transaction = action.transaction,
                    isCardStillInserted = action.transaction.type == PresentationMode.CHIP
                )

                val newState = oldState.copy(
                    transactionStep = TransactionStep.COMPLETED,
                    completedTransactionState = action.transaction.state,
                    terminalKeptAwakeLength = null,
                    statusCheckId = oldState.statusCheckId + 1,
                    clientTransactionID = action.transaction.clientTransactionId
                )

                StateMachineResult(
                    newState = newState,
                    actions = listOf(
                        DspreadCommands.ShowMessage(
                            message = messageToDisplay,
                            timeoutInSeconds = oldState.transactionConfig.transactionFinalMessageLinger,
                            maximumMessageTimeout = oldState.maximumMessageTimeout,
                            timeoutDelay = oldState.defaultDelayTimeout,
                        ),
                        DspreadCommands.DelayCheckTerminalStatus(
                            delay = oldState.terminalConfig.statusCheckDelay,
                            statusCheckId = oldState.statusCheckId + 1
                        )
                    )
                )
            }
            else -> {
                StateMachineResult(newState = oldState)
            }
        }
    }

    /**
     * Only a DSPREAD cancellation received while CANCELLING closes the transaction as COMPLETED.
     * In any other step the state is left as is.
     */
    private fun transactionCancelled(
        oldState: DspreadData,
        action: TransactionActions.TransactionCancelled
    ): StateMachineResult<DspreadData> {
        return if (action.terminalManufacturer == Manufacturer.DSPREAD) {
            if (oldState.transactionStep == TransactionStep.CANCELLING) {
                StateMachineResult(
                    newState = oldState
                        .copy(transactionStep = TransactionStep.COMPLETED)
                )
            } else {
                StateMachineResult(newState = oldState)
            }
        } else StateMachineResult(newState = oldState)
    }

    /**
     * Maps the device's result to app actions, ignoring results while no step is set. Chip
     * failures become ChipFallback and NFC_TERMINATED becomes NfcFallback, which consumeAction
     * hands to the fallback handlers. DECLINED and contactless-not-allowed close as COMPLETED,
     * APPROVED changes nothing, blocked or unsupported cards become CardNotSupported, and unlisted
     * results become an unknown error.
     */
    private fun handleQposTransactionResult(
        oldState: DspreadData,
        action: DspreadActions.QposTransactionResult
    ): StateMachineResult<DspreadData> {
        return when (oldState.transactionStep) {
            // A null step covers both no transaction and one aborted without cancelling.
            null -> StateMachineResult(newState = oldState)
            else -> when (action.transactionResult) {
                OnoQposTransactionResult.NOT_ICC,
                OnoQposTransactionResult.FALLBACK,
                OnoQposTransactionResult.SELECT_APP_FAIL -> {
                    StateMachineResult(
                        newState = oldState,
                        actions = listOf(
                            DspreadActions.ChipFallback(
                                message = "Chip read failed"
                            )
                        )
                    )
                }
                OnoQposTransactionResult.TERMINATED -> {
                    if (oldState.transactionStep == TransactionStep.ENTER_PIN) {
                        // Ignored while PIN entry is in progress
                        StateMachineResult(
                            newState = oldState
                        )
                    } else {
                        // The step decides why the transaction ended. AWAITING_CARD means no card
                        // arrived in time, and REQUEST_EMV_APPLICATION means the terminal
                        // cancelled. Other steps have no details, so the generic terminated
                        // message is used.
                        val errorDetails = when (oldState.transactionStep) {
                            TransactionStep.AWAITING_CARD ->
                                TimedOut.AwaitingCard(null)
                            TransactionStep.REQUEST_EMV_APPLICATION ->
                                Cancelled.ByTerminal(null)
                            else ->
                                null
                        }

                        StateMachineResult(
                            newState = oldState,
                            actions = listOf(
                                TransactionActions.TransactionCancelled(
                                    terminalManufacturer = Manufacturer.DSPREAD,
                                    message =
                                    errorDetails?.userDescription ?:
                                    Messages.Error.TRANSACTION_TERMINATED.translated(),
                                    cancelledDetails = errorDetails
                                )
                            )
                        )
                    }
                }
                // These results close the transaction here by setting COMPLETED, without going
                // through TransactionErrorOccurred.
                OnoQposTransactionResult.CONTACTLESS_TRANSACTION_NOT_ALLOW,
                OnoQposTransactionResult.DECLINED -> {
                    StateMachineResult(
                        newState = oldState
                            .copy(transactionStep = TransactionStep.COMPLETED),
                        actions = listOf(
                            TransactionActions.TransactionDeclinedByTerminalOrCard(
                                message = null,
                                debuggingInfo = "QposTransactionResult: " +
                                    "${action.transactionResult}, " +
                                    "TransactionStep: ${oldState.transactionStep}"
                            )
                        )
                    )
                }
                OnoQposTransactionResult.APPROVED -> {
                    StateMachineResult(newState = oldState)
                }
                OnoQposTransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS,
                OnoQposTransactionResult.CARD_BLOCKED,
                OnoQposTransactionResult.APP_BLOCKED,
                OnoQposTransactionResult.CARD_NOT_SUPPORTED -> {
                    StateMachineResult(
                        newState = oldState,
                        actions = listOf(
                            TransactionActions.TransactionErrorOccurred(
                                errorDetails = TerminalError.CardNotSupported(
                                    debuggingInfo = "QposTransactionResult: ${action.transactionResult}, " +
                                        "TransactionStep: ${oldState.transactionStep}"
                                ),
                                terminalManufacturer = Manufacturer.DSPREAD
                            )
                        )
                    )
                }
                // A CANCEL after COMPLETED is dropped, so a finished transaction is not reported
                // again as cancelled.
                OnoQposTransactionResult.CANCEL -> {
                    when {
                        oldState.transactionStep == TransactionStep.COMPLETED -> {
                            StateMachineResult(newState = oldState)
                        }
                        else -> {
                            StateMachineResult(
                                newState = oldState,
                                actions = listOf(
                                    TransactionActions.TransactionCancelled(
                                        terminalManufacturer = Manufacturer.DSPREAD,
                                        message = Messages.Error.TRANSACTION_CANCELLED.translated()
                                    )
                                )
                            )
                        }
                    }
                }
                OnoQposTransactionResult.NFC_TERMINATED -> {
                    StateMachineResult(
                        newState = oldState,
                        actions = listOf(
                            DspreadActions.NfcFallback(
                                message = "NFC read failed"
                            )
                        )
                    )
                }
                else -> {
                    StateMachineResult(
                        newState = oldState,
                        actions = listOf(
                            TransactionActions.TransactionErrorOccurred(
                                errorDetails = TransactionErrorDetails.Unknown(
                                    userDescription = Messages.Error.UNKNOWN_ERROR_OCCURRED,
                                    debuggingInfo = "QposTransactionResult: ${action.transactionResult}, " +
                                        "TransactionStep: ${oldState.transactionStep}"
                                ),
                                terminalManufacturer = Manufacturer.DSPREAD
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Handles device errors in three contexts. While connecting, it retries or fails the
     * connection; during an active transaction, it decides whether to end it; otherwise, it reacts
     * only to failed update or status-poll commands. Each branch except the idle one also records
     * the error as an analytics event and a timeline event.
     */
    private fun handleQposError(
        oldState: DspreadData,
        action: DspreadActions.QposError
    ): StateMachineResult<DspreadData> {
        // Maps the error string to an analytics event type. Any unlisted error, including null,
        // becomes QPOS_SERVICE_UNKWOWN.
        val eventType = when {
            action.error == QposConstants.QPOS_START_TIMEOUT -> Events.QPOS_HANDLER_START_TIMEOUT
            action.error == QposConstants.QPOS_EXECUTION_TIMEOUT -> Events.QPOS_HANDLER_EXECUTION_TIMEOUT
            action.error == QposConstants.QPOS_SERVICE_BUSY -> Events.QPOS_HANDLER_SERVICE_BUSY
            action.error == QposConstants.DEVICE_BUSY -> Events.QPOS_SERVICE_DEVICE_BUSY
            action.error == QposConstants.DEVICE_RESET -> Events.QPOS_SERVICE_DEVICE_RESET
            action.error == QposConstants.TIMEOUT -> Events.QPOS_SERVICE_TIMEOUT
            action.error == QposConstants.APP_SELECT_TIMEOUT -> Events.QPOS_SERVICE_APP_SELECTION_TIMEOUT
            else -> Events.QPOS_SERVICE_UNKWOWN
        }

        // Tracks the error, the command that was running and the current step. A null error is
        // recorded as Unknown.
        val eventAction = SegmentCommands.TrackEvent(
            eventType,
            mapOf(
                "error" to (action.error ?: "Unknown"),
                "currentlyBusyAction" to "${action.currentlyBusyAction}",
                "transactionStep" to "${oldState.transactionStep}"
            )
        )

        // The same error goes on the activity timeline in red, with a fallback text when the error
        // is null.
        val activityEvent = ActivityEvent(
            title = ActivityEventName.QPOS_ERROR_OCCURRED,
            description = "${action.error ?: "Unknown QPOS Error"}, currentlyBusyAction was ${action.currentlyBusyAction}",
            color = "red"
        )
        val timelineEventAction = ActivityTimelineActions.EventOccurred(
            activityEvent
        )

        // connectionStatus is tested first, so an error during the handshake is handled as a
        // connection failure even when a transaction step is still set.
        return when {
            oldState.connectionStatus != null -> {
                // Retries while attempts remain. With connectionAttempts at 3: the first error
                // passes 0+1<3 and retries with the counter at 1; the second passes 1+1<3 and
                // retries at 2; the third fails 2+1<3 and resets the counter to 0. Without a
                // remembered terminal it fails at once.
                if (oldState.connectionsAttempted + 1 <
                    oldState.terminalConfig.connectionAttempts &&
                    oldState.currentlyConnectingTerminal != null
                ) {
                    val actionsTemp = listOf(
                        DspreadCommands.ReconnectAfterDelay(
                            delay = 1000,
                            terminal = oldState.currentlyConnectingTerminal
                        ),
                        eventAction,
                        timelineEventAction
                    )
                    // Clears connectionStatus and the terminal before reconnecting, so
                    // ReconnectAfterDelay carries the terminal, since the state no longer holds
                    // it.
                    StateMachineResult(
                        newState = oldState.copy(
                            connectionStatus = null,
                            connectionsAttempted = oldState.connectionsAttempted + 1,
                            currentlyConnectingTerminal = null
                        ),
                        actions = when {
                            // A device reset is added when the device reported busy during
                            // INITIALIZING, or when a command timed out in execution.
                            oldState.connectionStatus == ConnectionStatus.INITIALIZING &&
                                action.error == QposConstants.DEVICE_BUSY ->
                                actionsTemp + DspreadCommands.ResetQpos()
                            action.error == QposConstants.QPOS_EXECUTION_TIMEOUT ->
                                actionsTemp + DspreadCommands.ResetQpos()
                            else ->
                                actionsTemp
                        }
                    )
                } else {
                    // Out of attempts. The counter is reset for the next connect, the device is
                    // reset, and a generic connection error is reported.
                    StateMachineResult(
                        newState = oldState.copy(
                            connectionStatus = null,
                            connectionsAttempted = 0,
                            currentlyConnectingTerminal = null
                        ),
                        actions = listOf(
                            eventAction,
                            timelineEventAction,
                            DspreadCommands.ResetQpos(),
                            TerminalActions.ConnectionError(
                                errorMessage = Messages.Error.UNKNOWN_CONNECTION_ERROR_OCCURRED
                            )
                        )
                    )
                }
            }
            // COMPLETED counts as no active transaction, so errors after completion fall through
            // to the idle branch.
            oldState.transactionStep != null &&
                oldState.transactionStep != TransactionStep.COMPLETED -> {
                when {
                    // A DEVICE_RESET caused by a RESET_TERMINAL command is expected, so it is only
                    // recorded and the transaction continues.
                    action.error == QposConstants.DEVICE_RESET &&
                        action.currentlyBusyAction == QposCommandType.RESET_TERMINAL -> {
                        // Moving on with transaction
                        StateMachineResult(
                            newState = oldState,
                            actions = listOf(
                                eventAction,
                                timelineEventAction
                            )
                        )
                    }
                    // Any other error while the trade command is in flight ends the transaction.
                    // The message combines action.error and the generic text through the imported
                    // rem operator.
                    oldState.transactionStep == TransactionStep.DO_TRADE -> {
                        // Trade command failed
                        StateMachineResult(
                            newState = oldState,
                            actions = listOf(
                                eventAction,
                                timelineEventAction,
                                TransactionActions.TransactionErrorOccurred(
                                    TerminalError.Unknown(
                                        action.error % Messages.Error.UNKNOWN_ERROR_OCCURRED,
                                        null
                                    ),
                                    Manufacturer.DSPREAD
                                )
                            )
                        )
                    }
                    // Only errors in steps outside processingStep and finishedStep reach the
                    // branches after this one.
                    oldState.transactionStep in TransactionStep.processingStep ||
                        oldState.transactionStep in TransactionStep.finishedStep -> {
                        // Only reported while processing or finishing
                        StateMachineResult(
                        newState = oldState,
                          actions = listOf(
                            eventAction,
                            timelineEventAction
                          )
                        )
                    }
                    // In AWAITING_CARD, a command timeout is reported as a timed-out cancellation
                    // rather than as an error.
                    oldState.transactionStep == TransactionStep.AWAITING_CARD &&
                        action.error == QposConstants.CMD_TIMEOUT -> {
                        val errorDetails = TimedOut.AwaitingCard(null)
                        StateMachineResult(
                            newState = oldState,
                            actions = listOf(
                                eventAction,
                                timelineEventAction,
                                TransactionActions.TransactionCancelled(
                                    Manufacturer.DSPREAD,
                                    errorDetails.userDescription,
                                    errorDetails
                                )
                            )
                        )
                    }
                    // A general TIMEOUT in any remaining step is an error followed by a device
                    // reset. When the step is SUBMIT_ARPC, it is worded as a removed card.
                    action.error == QposConstants.TIMEOUT -> {
                        val errorMessage = if (oldState.transactionStep == TransactionStep.SUBMIT_ARPC) {
                            Messages.Error.CARD_REMOVED_ERROR
                        } else {
                            Messages.Error.TERMINAL_TIMEOUT_OCCURRED
                        }
                        StateMachineResult(
                            newState = oldState,
                            actions = listOf(
                                eventAction,
                                timelineEventAction,
                                TransactionActions.TransactionErrorOccurred(
                                    TerminalError.Timeout(errorMessage, null),
                                    Manufacturer.DSPREAD
                                ),
                                DspreadCommands.ResetQpos()
                            )
                        )
                    }
                    // Any other error in SUBMIT_ARPC is reported as a removed card, without a
                    // device reset.
                    oldState.transactionStep == TransactionStep.SUBMIT_ARPC -> {
                        StateMachineResult(
                            newState = oldState,
                            actions = listOf(
                                eventAction,
                                timelineEventAction,
                                TransactionActions.TransactionErrorOccurred(
                                    TerminalError.CardRemoved(
                                        null
                                    ),
                                    Manufacturer.DSPREAD
                                )
                            )
                        )
                    }
                    // While cancelling, an error confirms the cancel. The resulting
                    // TransactionCancelled is what transactionCancelled turns into COMPLETED.
                    oldState.transactionStep == TransactionStep.CANCELLING -> {
                        StateMachineResult(
                            newState = oldState,
                            actions = listOf(
                                eventAction,
                                timelineEventAction,
                                TransactionActions.TransactionCancelled(
                                    terminalManufacturer = Manufacturer.DSPREAD,
                                    message =
                                    Messages.Error.TRANSACTION_CANCELLED.translated()
                                )
                            )
                        )
                    }
                    // An application-selection timeout while the app is choosing is reported as a
                    // timed-out cancellation.
                    action.error == QposConstants.APP_SELECT_TIMEOUT &&
                        oldState.transactionStep == TransactionStep.REQUEST_EMV_APPLICATION -> {
                        val errorDetails = TimedOut.DuringApplicationSelection(null)
                        StateMachineResult(
                            newState = oldState,
                            actions = listOf(
                                eventAction,
                                timelineEventAction,
                                TransactionActions.TransactionCancelled(
                                    Manufacturer.DSPREAD,
                                    errorDetails.userDescription,
                                    errorDetails
                                )
                            )
                        )
                    }
                    else -> {
                        // Any other error ends the transaction and resets the device. A queue
                        // error passed from handleQposServiceError takes precedence over
                        // DeviceReset. DEVICE_BUSY and the literal UNKNOWN are reported as Busy
                        // instead, with the reset listed before the error.
                        if (action.error != QposConstants.DEVICE_BUSY && action.error != "UNKNOWN") {
                            StateMachineResult(
                                newState = oldState,
                                actions = listOf(
                                    eventAction,
                                    timelineEventAction,
                                    TransactionActions.TransactionErrorOccurred(
                                        action.queueError ?:
                                        TerminalError.DeviceReset(
                                            debuggingInfo = action.error
                                        ),
                                        Manufacturer.DSPREAD
                                    ),
                                    DspreadCommands.ResetQpos()
                                )
                            )
                        } else {
                            StateMachineResult(
                                newState = oldState,
                                actions = listOf(
                                    eventAction,
                                    timelineEventAction,
                                    DspreadCommands.ResetQpos(),
                                    TransactionActions.TransactionErrorOccurred(
                                        TerminalError.Busy(
                                            debuggingInfo = action.error
                                        ),
                                        Manufacturer.DSPREAD
                                    )
                                )
                            )
                        }
                    }
                }
            }
            else -> {
                // With no connection or active transaction, a failed EMV config update becomes an
                // unsuccessful UpdateFinished, which updatedFinished acts on only while
                // busyApplyingUpdate is set. A failed status poll is reported as a disconnection.
                // Other errors are dropped.
                when (action.currentlyBusyAction) {
                    QposCommandType.UPDATE_EMV_CONFIG -> {
                        StateMachineResult(
                            newState = oldState,
                            actions = listOf(
                                DspreadActions.UpdateFinished(
                                    wasSuccessful = false,
                                    error = action.error
                                )
                            )
                        )
                    }
                    QposCommandType.GET_TERMINAL_STATUS -> {
                        StateMachineResult(
                            newState = oldState,
                            actions = listOf(
                                TerminalActions.TerminalDisconnected(
                                    Manufacturer.DSPREAD,
                                    TerminalError.ReleasedConnection(action.error)
                                )
                            )
                        )
                    }
                    else -> StateMachineResult(newState = oldState)
                }
            }
        }
    }

    /**
     * Shared by the three queue failures. It clears all queued device commands and re-raises the
     * failure as a QposError. The QposError carries the constant that handleQposError's event
     * mapping recognises, the failed command, and the typed queue error that the generic
     * transaction branch reports instead of DeviceReset.
     */
    private fun handleQposServiceError(
        oldState: DspreadData,
        command: QposCommandType,
        message: String,
        queueError: TerminalError.Queue
    ): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState,
            actions = listOf(
                // Clears the queued qpos commands
                DspreadCommands.ClearAllQposCommands(),
                DspreadActions.QposError(message, command, queueError)
            )
        )
    }

    private fun handleQposServiceBusy(
        state: DspreadData,
        action: DspreadActions.QposServiceBusy
    ): StateMachineResult<DspreadData> {
        // The attempted command, not the one currently running, is reported as the failed command.
        return handleQposServiceError(
            state,
            action.attemptedCommand,
            QposConstants.QPOS_SERVICE_BUSY,
            TerminalError.Queue.ServiceBusy(action.attemptedCommand.name)
        )
    }

    private fun handleQposExecutionTimeout(
        state: DspreadData,
        action: DspreadActions.QposExecutionTimeout
    ): StateMachineResult<DspreadData> {
        // handleQposError also adds a device reset for this error when it occurs during a
        // connection attempt.
        return handleQposServiceError(
            state,
            action.command,
            QposConstants.QPOS_EXECUTION_TIMEOUT,
            TerminalError.Queue.ExecutionTimeout(action.command.name)
        )
    }

    private fun handleQposStartTimeout(
        state: DspreadData,
        action: DspreadActions.QposStartTimeout
    ): StateMachineResult<DspreadData> {
        // Apart from its own analytics event type, this error takes the general paths in
        // handleQposError.
        return handleQposServiceError(
            state,
            action.command,
            QposConstants.QPOS_START_TIMEOUT,
            TerminalError.Queue.StartTimeout(action.command.name)
        )
    }

    /**
     * While CANCELLING, any communication from the device is taken as confirmation that the cancel
     * went through, and is reported as a cancellation. At other times it is ignored.
     */
    private fun handleQposComm(
        oldState: DspreadData
    ): StateMachineResult<DspreadData> {
        return if (oldState.transactionStep == TransactionStep.CANCELLING) {
            StateMachineResult(
                newState = oldState,
                actions = listOf(
                    TransactionActions.TransactionCancelled(
                        terminalManufacturer = Manufacturer.DSPREAD,
                        message = Messages.Error.TRANSACTION_CANCELLED.translated()
                    )
                )
            )
        } else StateMachineResult(newState = oldState)
    }

    /**
     * Cleans up after any DSPREAD transaction error, including errors this machine emits once they
     * come back through consumeAction. An open EMV application choice is cancelled, and the device
     * is reset in SUBMIT_ARPC and AWAITING_CARD. The step then becomes COMPLETED and the amount is
     * cleared, so a late SetAmountRequested reports Invalid.Amount.
     */
    private fun handleDspreadTransactionError(
        oldState: DspreadData,
        action: TransactionActions.TransactionErrorOccurred
    ): StateMachineResult<DspreadData> {
        return if (action.terminalManufacturer == Manufacturer.DSPREAD) {
            val actions = when (oldState.transactionStep) {
                TransactionStep.EMV_APPLICATION_SELECTED,
                TransactionStep.REQUEST_EMV_APPLICATION -> {
                    listOf(DspreadCommands.CancelEmvAppSelection())
                }
                TransactionStep.SUBMIT_ARPC,
                TransactionStep.AWAITING_CARD -> {
                    listOf(DspreadCommands.ResetQpos())
                }
                else -> listOf()
            }

            StateMachineResult(
                newState = oldState.copy(
                    transactionStep = TransactionStep.COMPLETED,
                    transactionAmountInCents = null
                ),
                actions = actions
            )
        } else StateMachineResult(newState = oldState)
    }

    /**
     * Manufacturer check shared by every handler that reads a Terminal from its action.
     */
    private fun Terminal.isDspreadTerminal(): Boolean {
        return this.manufacturer == Manufacturer.DSPREAD
    }

    /**
     * Narrows a generic queue start timeout to QPOS commands. It re-raises the timeout as
     * QposStartTimeout and clears the stuck command from the queue; other command types are
     * ignored. The cast of actionReference assumes a QPOS command's reference is a QueueCommand
     * over IQposSDKService.
     */
    private fun startTimeout(
        oldState: DspreadData,
        action: QueueActions.StartTimeout
    ): StateMachineResult<DspreadData> {
        return if (action.queueCommand is QposCommandType) {
            val actions = listOf(
                DspreadActions.QposStartTimeout(action.queueCommand as QposCommandType),
                DspreadCommands.ClearQposCommand(action.actionReference as QueueCommand<IQposSDKService, QposCommandType>)
            )

            StateMachineResult(
                newState = oldState,
                actions = actions
            )
        } else StateMachineResult(newState = oldState)
    }

    /**
     * Same narrowing for execution timeouts. The result is QposExecutionTimeout plus removal of
     * the timed-out command from the queue.
     */
    private fun executionTimeout(
        oldState: DspreadData,
        action: QueueActions.ExecutionTimeout
    ): StateMachineResult<DspreadData> {
        return if (action.queueCommand is QposCommandType) {
            val actions = listOf(
                DspreadActions.QposExecutionTimeout(action.queueCommand as QposCommandType),
                DspreadCommands.ClearQposCommand(action.actionReference as QueueCommand<IQposSDKService, QposCommandType>)
            )

            StateMachineResult(
                newState = oldState,
                actions = actions
            )
        } else StateMachineResult(newState = oldState)
    }

    private fun serviceBusy(
        oldState: DspreadData,
        action: QueueActions.ServiceBusy
    ): StateMachineResult<DspreadData> {
        // Service-busy is translated when both the attempted and the current command are QPOS
        // commands.
        return if (action.attemptedCommand is QposCommandType &&
            action.currentCommand is QposCommandType
        ) {

            // Both commands are passed on, although handleQposServiceBusy reports only the
            // attempted one.
            val actions = listOf(
                DspreadActions.QposServiceBusy(
                    action.attemptedCommand as QposCommandType,
                    action.currentCommand as QposCommandType
                )
            )

            StateMachineResult(
                newState = oldState,
                actions = actions
            )
        } else StateMachineResult(newState = oldState)
    }

    /**
     * An RKI error discards any key data held since setMasterKey, and restarts terminal status
     * checks.
     */
    private fun handleRkiError(
        oldState: DspreadData,
        action: TerminalCommands.RkiError
    ): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState.copy(keyData = null),
            actions = listOf(
                DspreadActions.RestartTerminalStatusChecks()
            )
        )
    }

    /**
     * Reports success and asks for fresh key check values. The next injectKeys call then compares
     * against the values now on the device.
     */
    private fun successKeyInjection(
        oldState: DspreadData
    ): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState,
            actions = listOf(
                TerminalActions.RkiSuccessful(),
                TerminalActions.GetKeyCheckValues()
            )
        )
    }

    /**
     * Picks at most one step per server response, tested in order: the master key if tmkKcv
     * differs, then an IPEK update if an IPEK check value or serial number differs, otherwise
     * success. A value is compared only when the response holds its key; missing state reads as
     * null and counts as different. Example: with keyCheckValues null and a response holding
     * tmkKcv, SetMasterKey fires.
     */
    private fun injectKeys(
        oldState: DspreadData,
        action: TerminalCommands.ProcessRkiServerResponse
    ): StateMachineResult<DspreadData> {
        return if (action.terminal.isDspreadTerminal()) {
            when {
                action.rkiResponseData.valueMap.containsKey("tmkKcv") &&
                    oldState.keyCheckValues?.get("currentTmkKcv") !=
                    action.rkiResponseData.valueMap["tmkKcv"] -> {
                    StateMachineResult(
                        newState = oldState,
                        actions = listOf(DspreadActions.SetMasterKey(action.rkiResponseData))
                    )
                }
                action.rkiResponseData.valueMap.containsKey("ipekPinKcv") &&
                    oldState.keyCheckValues?.get("currentPinKcv") !=
                    action.rkiResponseData.valueMap["ipekPinKcv"] -> {
                    StateMachineResult(
                        newState = oldState,
                        actions = listOf(DspreadActions.UpdateIPEK(action.rkiResponseData))
                    )
                }
                action.rkiResponseData.valueMap.containsKey("ipekSredKcv") &&
                    oldState.keyCheckValues?.get("currentSredKcv") !=
                    action.rkiResponseData.valueMap["ipekSredKcv"] -> {
                    StateMachineResult(
                        newState = oldState,
                        actions = listOf(DspreadActions.UpdateIPEK(action.rkiResponseData))
                    )
                }
                // sredIksn must match both trkKsn and emvKsn. A mismatch with either one is enough
                // to trigger an update.
                action.rkiResponseData.valueMap.containsKey("sredIksn") &&
                    (
                        (
                            oldState.keySerialNumbers?.valueMap?.get("trkKsn") !=
                                action.rkiResponseData.valueMap["sredIksn"]
                            ) ||
                            (
                                oldState.keySerialNumbers?.valueMap?.get("emvKsn") !=
                                    action.rkiResponseData.valueMap["sredIksn"]
                                )
                        ) -> {
                    StateMachineResult(
                        newState = oldState,
                        actions = listOf(DspreadActions.UpdateIPEK(action.rkiResponseData))
                    )
                }
                action.rkiResponseData.valueMap.containsKey("pinIksn") &&
                    oldState.keySerialNumbers?.valueMap?.get("pinKsn") !=
                    action.rkiResponseData.valueMap["pinIksn"] -> {
                    StateMachineResult(
                        newState = oldState,
                        actions = listOf(DspreadActions.UpdateIPEK(action.rkiResponseData))
                    )
                }
                else -> {
                    StateMachineResult(
                        newState = oldState,
                        actions = listOf(DspreadActions.KeyInjectionSuccessful())
                    )
                }
            }
        } else StateMachineResult(newState = oldState, actions = listOf())
    }

    /**
     * Keeps the server response in keyData so updateIPEK can merge it later, and sends the master
     * key to the device.
     */
    private fun setMasterKey(
        oldState: DspreadData,
        action: DspreadActions.SetMasterKey
    ): StateMachineResult<DspreadData> {
        return StateMachineResult(
            newState = oldState.copy(keyData = action.keysData),
            actions = listOf(
                DspreadCommands.SetMasterKey(action.keysData)
            )
        )
    }

    private fun updateIPEK(
        oldState: DspreadData,
        action: DspreadActions.UpdateIPEK
    ): StateMachineResult<DspreadData> {
        // Merges all known key maps; any missing source yields null
        val map = listOf(
            oldState.keyCheckValues,
            oldState.keySerialNumbers?.valueMap,
            oldState.keyData?.valueMap,
            action.keysData?.valueMap
        )
            .reduce { acc, map ->
                acc?.let { mapOne ->
                    mapOne + (map ?: mapOf())
                }
            }
            ?.let { SensitiveMap(it) }

        val newState = when {
            // A null merge fails the injection with a generic message.
            map == null -> {
                StateMachineResult(
                    newState = oldState.copy(keyData = null),
                    actions = listOf(
                        TerminalActions.RkiFailed(
                            RKIError.Unknown(-"Key injection unsuccessful", null)
                        )
                    )
                )
            }
            else -> {
                // Each listed key needs a non-null value. The first missing one returns from
                // updateIPEK at once, with its name in the failure message. If valueMap itself is
                // null, this check passes.
                listOf("sredIksn", "ipekSred", "ipekSredKcv", "pinIksn", "ipekPin", "ipekPinKcv")
                    .forEach {
                        if (map.valueMap?.let { values -> values[it] == null } == true) {
                            return StateMachineResult(
                                newState = oldState.copy(keyData = null),
                                actions = listOf(
                                    TerminalActions.RkiFailed(
                                        RKIError.Unknown(-"Key injection unsuccessful $it missing", null)
                                    )
                                )
                            )
                        }
                    }

                // All required keys are present, so the merged map is sent to the device.
                StateMachineResult(
                    newState = oldState.copy(keyData = null),
                    actions = listOf(
                        DspreadCommands.UpdateIPEK(
                            keysData = map
                        )
                    )
                )
            }
        }

        return newState
    }

    private fun processRkiFiles(
        oldState: DspreadData,
        action: DspreadActions.RkiFiles
    ): StateMachineResult<DspreadData> {
        // Forwards the key files built by getRkiFiles as an RKI server request, without changing
        // state.
        return StateMachineResult(
            newState = oldState,
            actions = listOf(
                TerminalActions.RkiServerRequest(action.rkiRequestData)
            )
        )
    }

    private fun handleGetKeyCheckValues(
        oldState: DspreadData,
        action: TerminalCommands.GetKeyCheckValues
    ): StateMachineResult<DspreadData> {
        // Requests key check values only for a known Dspread terminal; a null terminal is ignored.
        return if (action.terminal?.isDspreadTerminal() == true) {
            StateMachineResult(
                newState = oldState,
                actions = listOf(
                    DspreadCommands.GetKeyCheckValues()
                )
            )
        } else StateMachineResult(newState = oldState)
    }

    private fun handleGotKeyCheckValues(
        oldState: DspreadData,
        action: TerminalActions.GotKeyCheckValues
    ): StateMachineResult<DspreadData> {
        // Stores the key check values that injectKeys compares and updateIPEK merges. No follow-up
        // action is emitted.
        return StateMachineResult(
            newState = oldState.copy(
                keyCheckValues = action.keys
            ),
            actions = listOf()
        )
    }

    private fun handleGotKeySerialNumbers(
        oldState: DspreadData,
        action: DspreadActions.GotKeySerialNumbers
    ): StateMachineResult<DspreadData> {
        // Stores the serial numbers that injectKeys compares with sredIksn and pinIksn, and that
        // updateIPEK merges.
        return StateMachineResult(
            newState = oldState.copy(
                keySerialNumbers = action.keySerialNumbers
            ),
            actions = listOf()
        )
    }

    private fun getRkiFiles(
        oldState: DspreadData,
        action: TerminalCommands.GetRkiData
    ): StateMachineResult<DspreadData> {
        // Starts RKI by wrapping the terminal's keys in a SensitiveMap. An empty map is used when
        // the terminal has no keys.
        return if (action.terminal.isDspreadTerminal()) {
            StateMachineResult(
                newState = oldState,
                actions = listOf(
                    DspreadActions.RkiFiles(
                        SensitiveMap(action.terminal.keys ?: mapOf())
                    )
                )
            )
        } else {
            StateMachineResult(newState = oldState)
        }
    }
}
