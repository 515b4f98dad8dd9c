/*
 * Translates callbacks from the Miura terminal SDK service into store Actions and sends them
 * through the dispatch function given to the base class. Most callbacks that answer a queued
 * command first pass that command's type to the shared miuraCommandQueue, then dispatch the
 * matching success or failure action. Callbacks that can deliver null data (Bluetooth info, P2PE
 * status, PED config) send nulls to their own failure callbacks, so the queue and the store see
 * one failure path. File-transfer progress and key presses only dispatch. A single insert-or-swipe
 * timeout timer is kept here and cancelled when card data arrives.
 */
package com.melvavik.ono.common.miura.service.miura

import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.enums.MiuraDeviceStatus
import com.melvavik.ono.common.miura.enums.OnoMiuraButton
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionError
import com.melvavik.ono.common.miura.models.OnoMiuraBatteryStatus
import com.melvavik.ono.common.miura.models.OnoMiuraCardData
import com.melvavik.ono.common.miura.models.OnoMiuraDeviceCapability
import com.melvavik.ono.common.miura.models.OnoMiuraMPI
import com.melvavik.ono.common.miura.models.OnoMiuraOS
import com.melvavik.ono.common.miura.models.OnoMiuraP2PEStatus
import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.miura.service.miura.MiuraCommandType.*
import com.melvavik.ono.common.miura.store.MiuraActions.*
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.TerminalActions.ConnectingMessageUpdated
import com.melvavik.ono.common.modules.terminal.TerminalActions.UpdateFinished
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.queue.TerminalCommandQueue
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.timer.ITimerJob

/**
 * Receives SDK events and turns each into one or more Actions; dispatch is handed to
 * OnoMiuraListenerProtocol, which exposes it to these overrides.
 */
class OnoMiuraListener(dispatch: (Action) -> Unit) : OnoMiuraListenerProtocol(dispatch) {

    val tag = OnoMiuraUtils.loggingTag("OnoMiuraListener")

    /**
     * Set from outside after construction; while it is null every callback still dispatches its
     * action, but no queue command is cleared because of the safe calls.
     */
    var miuraCommandQueue: TerminalCommandQueue<IMiuraSDKService, MiuraCommandType>? = null
    /**
     * Held so that a later card-data callback or a replacement timer can cancel the pending
     * timeout.
     */
    private var insertOrSwipeTimeoutTimer: ITimerJob? = null

    override fun onGetSoftwareInfo(miuraOS: OnoMiuraOS, miuraMPI: OnoMiuraMPI) {
        Logger.d(tag, "onGetSoftwareInfo: OS=$miuraOS MPI=$miuraMPI")
        // The queue is cleared before the action is dispatched, so anything the store does in
        // reaction sees GET_SOFTWARE_INFO already handled.
        miuraCommandQueue?.clearIfAction(GET_SOFTWARE_INFO)
        dispatch(SoftwareInfo(miuraOS, miuraMPI))
    }

    override fun onGetSoftwareInfoFailed(reason: String) {
        Logger.d(tag, "onGetSoftwareInfoFailed: $reason")
        miuraCommandQueue?.clearIfAction(GET_SOFTWARE_INFO)
        dispatch(GetSoftwareInfoFailed(reason))
    }

    override fun terminalConnected() {
        Logger.d(tag, "terminalConnected")
        dispatch(TerminalConnected())
    }

    override fun terminalDisconnected() {
        Logger.d(tag, "terminalDisconnected")
        miuraCommandQueue?.clearIfAction(DISCONNECT_TERMINAL)
        // DISCONNECT_TERMINAL is cleared here even when the disconnect was not requested, since
        // the callback does not say what caused it.
        dispatch(TerminalDisconnected(null))
    }

    override fun terminalConnectingMessageUpdated(connectingMessage: String) {
        Logger.d(tag, "terminalConnectingMessageUpdated: $connectingMessage")
        dispatch(ConnectingMessageUpdated(connectingMessage))
    }

    /**
     * Both abort outcomes, this one and onUnableToAbortTransaction, clear ABORT_TRANSACTION, so
     * the queue moves on whether or not the abort worked.
     */
    override fun onAbortTransaction() {
        Logger.d(tag, "onAbortTransaction")
        miuraCommandQueue?.clearIfAction(ABORT_TRANSACTION)
        dispatch(TransactionAborted())
    }

    override fun onUnableToAbortTransaction() {
        Logger.d(tag, "onUnableToAbortTransaction")
        miuraCommandQueue?.clearIfAction(ABORT_TRANSACTION)
        dispatch(UnableToAbortTransaction())
    }

    /**
     * Bypass, PIN provided, cancel or timeout, and failure are the four outcomes of ASK_FOR_PIN;
     * each clears it.
     */
    override fun onByPassPinEntry() {
        Logger.d(tag, "onByPassPinEntry")
        miuraCommandQueue?.clearIfAction(ASK_FOR_PIN)
        dispatch(BypassPinEntry())
    }

    /**
     * Only the event name is logged, so the PIN block and KSN stay out of the logs; they travel on
     * as SensitiveString values.
     */
    override fun onPinDataProvided(pinData: SensitiveString?, pinKsn: SensitiveString?) {
        Logger.d(tag, "onPinDataProvided")
        miuraCommandQueue?.clearIfAction(ASK_FOR_PIN)
        dispatch(PinDataProvided(pinData, pinKsn))
    }

    override fun onPinEntryCancelledOrTimeout() {
        Logger.d(tag, "onPinEntryCancelledOrTimeout")
        miuraCommandQueue?.clearIfAction(ASK_FOR_PIN)
        dispatch(PinEntryCancelledOrTimeout())
    }

    override fun onPinEntryFailed(reason: String) {
        Logger.d(tag, "onPinEntryFailed: $reason")
        miuraCommandQueue?.clearIfAction(ASK_FOR_PIN)
        dispatch(PinEntryFailed(reason))
    }

    /**
     * Wraps the two raw integers in OnoMiuraBatteryStatus, so the log line and the action show the
     * same model.
     */
    override fun onGetBatteryStatusInfo(chargingStatus: Int, batteryLevel: Int) {
        val onoMiuraBatteryStatus = OnoMiuraBatteryStatus(chargingStatus, batteryLevel)
        Logger.d(tag, "onGetBatteryStatusInfo: $onoMiuraBatteryStatus")
        miuraCommandQueue?.clearIfAction(GET_BATTERY_STATUS)
        dispatch(BatteryStatusInfo(onoMiuraBatteryStatus))
    }

    override fun onGetBatteryStatusInfoFailed(reason: String) {
        Logger.d(tag, "onGetBatteryStatusInfoFailed: $reason")
        miuraCommandQueue?.clearIfAction(GET_BATTERY_STATUS)
        dispatch(GetBatteryStatusFailed(reason))
    }

    override fun onGetBluetoothInfo(bluetoothInfo: Map<String, String>?) {
        Logger.d(tag, "onGetBluetoothInfo: $bluetoothInfo")
        // A null map counts as a failure: onGetBluetoothInfoFailed clears GET_BLUETOOTH_INFO
        // itself, so the command is cleared on both branches and only one action is dispatched.
        if (bluetoothInfo != null) {
            miuraCommandQueue?.clearIfAction(GET_BLUETOOTH_INFO)
                dispatch(BluetoothInfo(bluetoothInfo))
        } else {
            onGetBluetoothInfoFailed("we got Null bluetooth info")
        }
    }

    override fun onGetBluetoothInfoFailed(reason: String) {
        Logger.d(tag, "onGetBluetoothInfoFailed: $reason")
        miuraCommandQueue?.clearIfAction(GET_BLUETOOTH_INFO)
        dispatch(GetBluetoothInfoFailed(reason))
    }

    override fun onGetDeviceCapabilities(deviceCapabilities: List<OnoMiuraDeviceCapability>) {
        Logger.d(tag, "onGetDeviceCapabilities: $deviceCapabilities")
        miuraCommandQueue?.clearIfAction(GET_DEVICE_CAPABILITIES)
        dispatch(DeviceCapabilities(deviceCapabilities))
    }

    override fun onGetDeviceCapabilitiesFailed(reason: String) {
        Logger.d(tag, "onGetDeviceCapabilitiesFailed: $reason")
        miuraCommandQueue?.clearIfAction(GET_DEVICE_CAPABILITIES)
        dispatch(GetDeviceCapabilitiesFailed(reason))
    }

    /**
     * The status model is built only when all three flags are present; if any is null the call
     * goes to the failure callback. The isKeyInjectionVerification flag is passed along there too,
     * so the failure action keeps the same context.
     */
    override fun onGetP2PEStatusInfo(isInitialized: Boolean?, isPinReady: Boolean?, isSREDReady: Boolean?, isKeyInjectionVerification: Boolean) {
        Logger.d(tag, "onGetP2PEStatusInfo: isInitialized=$isInitialized isPinReady=$isPinReady isSREDReady=$isSREDReady")
        if (isInitialized != null && isPinReady != null && isSREDReady != null) {
            val onoMiuraP2PEStatus = OnoMiuraP2PEStatus(isInitialized, isPinReady, isSREDReady)
            miuraCommandQueue?.clearIfAction(GET_P2PE_STATUS)
            dispatch(P2PEStatusInfo(onoMiuraP2PEStatus, isKeyInjectionVerification))
        } else {
            onGetP2PEStatusInfoFailed("we got Null P2PEStatus", isKeyInjectionVerification)
        }
    }

    override fun onGetP2PEStatusInfoFailed(reason: String, isKeyInjectionVerification: Boolean) {
        Logger.d(tag, "onGetP2PEStatusInfoFailed: isKeyInjectionVerification=$isKeyInjectionVerification, reason=$reason")
        miuraCommandQueue?.clearIfAction(GET_P2PE_STATUS)
            dispatch(GetP2PEStatusFailed(reason, isKeyInjectionVerification))
    }

    /**
     * Same null-to-failure routing as the Bluetooth info callback, with GET_PED_CONFIG cleared
     * once on either path.
     */
    override fun onGetPEDConfigInfo(versionMap: Map<String, String>?) {
        Logger.d(tag, "onGetPEDConfigInfo: $versionMap")
        if (versionMap != null) {
            miuraCommandQueue?.clearIfAction(GET_PED_CONFIG)
            dispatch(PEDConfigInfo(versionMap))
        } else {
            onGetPEDConfigInfoFailed("we got Null PED config")
        }
    }

    override fun onGetPEDConfigInfoFailed(reason: String) {
        Logger.d(tag, "onGetPEDConfigInfoFailed: $reason")
        miuraCommandQueue?.clearIfAction(GET_PED_CONFIG)
        dispatch(GetPEDConfigFailed(reason))
    }

    /**
     * The caller names which command type to clear, since text display can be the result of more
     * than one queued command type.
     */
    override fun onTextDisplayed(clearCommandAfterExecution: MiuraCommandType, shownText: OnoMiuraText) {
        Logger.d(tag, "onTextDisplayed")
        miuraCommandQueue?.clearIfAction(clearCommandAfterExecution)
        dispatch(TextDisplayedSuccessfully(shownText))
    }

    override fun onTextDisplayedFailed(clearCommandAfterExecution: MiuraCommandType, failedText: OnoMiuraText) {
        Logger.d(tag, "onTextDisplayedFailed")
        miuraCommandQueue?.clearIfAction(clearCommandAfterExecution)
        dispatch(TextDisplayFailed(failedText))
    }

    /**
     * START_TRANSACTION is cleared by whichever comes first: awaiting card, card tapped, or start
     * failure. The prompt mode is sent only as formatted text.
     */
    override fun onAwaitingCard(cardPresentationMode: CardPromptMode) {
        Logger.d(tag, "onAwaitingCard: cardPresentationMode=$cardPresentationMode")
        miuraCommandQueue?.clearIfAction(START_TRANSACTION)
        dispatch(AwaitingCard("Prompt mode: $cardPresentationMode"))
    }

    /**
     * The contactless result arrives as raw bytes and is parsed into TLV form before it reaches
     * the store.
     */
    override fun onCardTapped(nfcAuthorizationTLV: ByteArray) {
        Logger.d(tag, "onCardTapped")
        miuraCommandQueue?.clearIfAction(START_TRANSACTION)
        dispatch(CardTapped(OnoMiuraUtils.fromBytesToTlv(nfcAuthorizationTLV)))
    }

    override fun onStartTransactionFailed(cardPresentationMode: CardPromptMode, transactionError: OnoMiuraTransactionError?) {
        Logger.d(tag, "onStartTransactionFailed: cardPresentationMode=$cardPresentationMode transactionError=$transactionError")
        miuraCommandQueue?.clearIfAction(START_TRANSACTION)
        dispatch(StartTransactionFailed(cardPresentationMode, transactionError))
    }

    /**
     * A chip insertion finishes the DO_EMV command, not START_TRANSACTION, so EMV success and
     * failure both clear DO_EMV.
     */
    override fun onCardInserted(emvAuthorizationTLV: ByteArray) {
        Logger.d(tag, "onCardInserted")
        miuraCommandQueue?.clearIfAction(DO_EMV)
        dispatch(CardInserted(OnoMiuraUtils.fromBytesToTlv(emvAuthorizationTLV)))
    }

    override fun onEMVFailed(transactionError: OnoMiuraTransactionError?) {
        Logger.d(tag, "onEMVFailed: $transactionError")
        miuraCommandQueue?.clearIfAction(DO_EMV)
        dispatch(EmvFailed(transactionError))
    }

    override fun onProcessARPC(finalizationTLV: ByteArray?) {
        Logger.d(tag, "onProcessARPC")
        miuraCommandQueue?.clearIfAction(PROCESS_ARPC)
        // run executes only when finalizationTLV is non-null; otherwise ArpcProcessResult receives
        // null instead of parsing an empty result.
        dispatch(ArpcProcessResult(finalizationTLV?.run { OnoMiuraUtils.fromBytesToTlv(finalizationTLV) }))
    }

    override fun onProcessARPCFailed(transactionError: OnoMiuraTransactionError?) {
        Logger.d(tag, "onProcessARPCFailed: $transactionError")
        miuraCommandQueue?.clearIfAction(PROCESS_ARPC)
        dispatch(ArpcFailed(transactionError))
    }

    /**
     * Reports through the shared terminal UpdateFinished action, tagged with Manufacturer.MIURA,
     * so the terminal module can tell which vendor's update finished.
     */
    override fun onUpdateFinished(availableUpdate: AvailableUpdate, wasSuccessful: Boolean, errorMessage: String?) {
        miuraCommandQueue?.clearIfAction(PERFORM_UPDATE)
        dispatch(UpdateFinished(availableUpdate = availableUpdate, wasSuccessful = wasSuccessful, errorMessage = errorMessage, manufacturer = Manufacturer.MIURA))
    }

    override fun tipAmountEntered(amount: Int) {
        Logger.d(tag, "tipAmountEntered: amount $amount")
        miuraCommandQueue?.clearIfAction(TIP_AMOUNT_ENTRY)
        dispatch(TipAmountEntered(amount))
    }

    /**
     * Progress events come in the middle of a transfer, so they dispatch without clearing any
     * queued command.
     */
    override fun onGetPedFileProgress(fileName: String, progress: Float, fileNumber: Int, totalNumberOfFiles: Int) {
        Logger.d(tag, "onGetPedFileProgress: fileName=$fileName, progress=$progress, fileNumber=$fileNumber, totalNumberOfFiles=$totalNumberOfFiles")
        dispatch(GetFileProgress(fileName, progress, fileNumber, totalNumberOfFiles))
    }

    override fun onGettingPedFile(fileName: String, fileNumber: Int, totalNumberOfFiles: Int) {
        Logger.d(tag, "onGettingPedFile: fileName=$fileName, fileNumber=$fileNumber, totalNumberOfFiles=$totalNumberOfFiles")
        dispatch(GettingFileFromPed(fileName, fileNumber, totalNumberOfFiles))
    }

    override fun onWritingPedFile(fileName: String, fileSize: Int, fileNumber: Int, totalNumberOfFiles: Int) {
        Logger.d(tag, "onWritingPedFile: fileName=$fileName. fileSize=$fileSize")
        dispatch(WritingFileToPed(fileName, fileSize, fileNumber, totalNumberOfFiles))
    }

    /**
     * Only the number of files is logged; the map is wrapped in SensitiveMap before it leaves this
     * listener.
     */
    override fun onRkiPedFiles(fileDataMap: Map<String, String>) {
        Logger.d(tag, "onRkiPedFiles: numberOfFiles = ${fileDataMap.size}")
        miuraCommandQueue?.clearIfAction(TERMINAL_GET_P2PE_FILES)
        dispatch(RkiFiles(SensitiveMap(fileDataMap)))
    }

    override fun onSuccessfulKeyInjection() {
        Logger.d(tag, "onSuccessfulKeyInjection")
        miuraCommandQueue?.clearIfAction(TERMINAL_KEY_INJECTION)
        dispatch(KeyInjectionSuccessful())
    }

    /**
     * A general failure path for async work: whatever command type the SDK reports is cleared, so
     * the queue does not stay stuck on it.
     */
    override fun onAsyncProcessException(commandType: MiuraCommandType, exceptionDescription: String, exceptionCause: Throwable?) {
        Logger.d(tag, "onAsyncProcessException: asyncProcessID=$commandType, exceptionDescription=$exceptionDescription, exceptionCause.present=${exceptionCause != null}")
        miuraCommandQueue?.clearIfAction(commandType)
        dispatch(AsyncProcessException(commandType, exceptionDescription, exceptionCause))
    }

    override fun onOpenSessionComplete(isConnected: Boolean, errorMessage: String?) {
        // Unlike most callbacks, the connection result is dispatched before CONNECT_TERMINAL is
        // cleared. A failed session passes the error message through, which may be null.
        if (isConnected) dispatch(TerminalConnected()) else dispatch(TerminalConnectionFailed(errorMessage))
        miuraCommandQueue?.clearIfAction(CONNECT_TERMINAL)
    }
    override fun onDeviceStatusChanged(miuraDeviceStatus: MiuraDeviceStatus, statusText: String) {
        // A status change can end either card-reading command, so the queue is asked to clear
        // DO_EMV or START_TRANSACTION, whichever is pending.
        miuraCommandQueue?.clearIfOneOfActions(setOf(DO_EMV, START_TRANSACTION))
        dispatch(DeviceStatusChange(miuraDeviceStatus, statusText))
    }

    override fun onKeyPressed(pressedButton: OnoMiuraButton?, keyIndex: Int) {
        // A key the SDK cannot map to an OnoMiuraButton is still reported, by its raw index,
        // through UnknownKeyPressed.
        if (pressedButton == null) {
            dispatch(UnknownKeyPressed(keyIndex))
        } else {
            dispatch(KeyPressed(pressedButton))
        }
    }

    override fun keypadStatus(isEnabled: Boolean) {
        // Reports the keypad state in both cases; ENABLE_KEYPAD is cleared whether the keypad
        // ended up enabled or disabled.
        miuraCommandQueue?.clearIfAction(ENABLE_KEYPAD)
        dispatch(KeypadStatus(isEnabled))
    }

    override fun onCardDataProvided(onoMiuraCardData: OnoMiuraCardData) {
        miuraCommandQueue?.clearIfAction(ENABLE_CARD_DATA_EVENTS)
        // Cancelling here stops the insert-or-swipe timeout from firing after card data has
        // already arrived.
        insertOrSwipeTimeoutTimer?.cancel()
        dispatch(CardData(onoMiuraCardData))
    }

    /**
     * Cancels any timer already held before storing the new one, so at most one insert-or-swipe
     * timeout is live at a time.
     */
    override fun setInsertOrSwipeTimeoutTimer(timerJob: ITimerJob) {
        // There should always be only 1 timer
        this.insertOrSwipeTimeoutTimer?.cancel() // defensive coding
        this.insertOrSwipeTimeoutTimer = timerJob
    }
}
