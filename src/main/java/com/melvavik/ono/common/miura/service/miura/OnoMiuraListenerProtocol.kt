package com.melvavik.ono.common.miura.service.miura

import com.melvavik.ono.common.miura.enums.MiuraDeviceStatus
import com.melvavik.ono.common.miura.enums.OnoMiuraButton
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionError
import com.melvavik.ono.common.miura.models.OnoMiuraCardData
import com.melvavik.ono.common.miura.models.OnoMiuraDeviceCapability
import com.melvavik.ono.common.miura.models.OnoMiuraMPI
import com.melvavik.ono.common.miura.models.OnoMiuraOS
import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Dispatcher
import com.melvavik.ono.common.timer.ITimerJob

/**
 * Listener protocol for listening to SDK service callbacks.
 */
abstract class OnoMiuraListenerProtocol(
    dispatch: (Action) -> Unit
) : Dispatcher(dispatch) {

    // region Device Information Events

    /**
     * Terminal is connected event.
     */
    abstract fun terminalConnected()

    /**
     * Terminal is disconnected event.
     */
    abstract fun terminalDisconnected()

    /**
     * Dispatch different connecting message so that the display is user friendly.
     */
    abstract fun terminalConnectingMessageUpdated(connectingMessage: String)

    /**
     * Event occurs when opening a session has completed.
     */
    abstract fun onOpenSessionComplete(isConnected: Boolean, errorMessage: String?)

    /**
     * Event occurs when the terminal's status has changed.
     */
    abstract fun onDeviceStatusChanged(miuraDeviceStatus: MiuraDeviceStatus, statusText: String)

    /**
     * Event occurs when the card has been detected and the card data has been returned.
     *
     * @param onoMiuraCardData
     */
    abstract fun onCardDataProvided(onoMiuraCardData: OnoMiuraCardData)

    // endregion

    // region Card Presentation Events

    /**
     * Set the timer for the insert or swipe timeout.
     */
    abstract fun setInsertOrSwipeTimeoutTimer(timerJob: ITimerJob)

    /**
     * Event occurs when the POI is ready to accept a card.
     *
     * @param cardPresentationMode
     */
    abstract fun onAwaitingCard(cardPresentationMode: CardPromptMode)

    /**
     * Event occurs when starting the transaction fails.
     *
     * @param cardPresentationMode
     * @param transactionError
     */
    abstract fun onStartTransactionFailed(cardPresentationMode: CardPromptMode, transactionError: OnoMiuraTransactionError?)

    /**
     * Event occurs after a contactless card has been detected.
     *
     * @param nfcAuthorizationTLV
     */
    abstract fun onCardTapped(nfcAuthorizationTLV: ByteArray)

    /**
     * Event occurs after the card has been inserted.
     *
     * @param emvAuthorizationTLV
     */
    abstract fun onCardInserted(emvAuthorizationTLV: ByteArray)

    /**
     * Event occurs when the POI fails to launch the EMV transaction.
     *
     * @param transactionError
     */
    abstract fun onEMVFailed(transactionError: OnoMiuraTransactionError?)

    /**
     * Event occurs when ARPC processes successfully.
     *
     * @param finalizationTLV
     */
    abstract fun onProcessARPC(finalizationTLV: ByteArray?)

    /**
     * Event occurs when the ARPC fails to process.
     *
     * @param transactionError
     */
    abstract fun onProcessARPCFailed(transactionError: OnoMiuraTransactionError?)

    /**
     * Event occurs when user inputs their pin.
     *
     * @param pinData
     * @param pinKsn
     */
    abstract fun onPinDataProvided(pinData: SensitiveString?, pinKsn: SensitiveString?)

    /**
     * Event occurs when the user bypasses entering their customer card pin.
     */
    abstract fun onByPassPinEntry()

    /**
     * Event occurs when the pin entry fails.
     *
     * @param reason
     */
    abstract fun onPinEntryFailed(reason: String)

    /**
     * Event occurs when the pin entry has been cancelled or timed out.
     */
    abstract fun onPinEntryCancelledOrTimeout()

    /**
     * Event occurs when the transaction has been aborted.
     */
    abstract fun onAbortTransaction()

    /**
     * Event occurs when it is unable to abort the transaction.
     */
    abstract fun onUnableToAbortTransaction()

    // endregion

    // region Device Capability and Battery Status Events

    /**
     * Event occurs when Ono receives device capabilities via bluetooth.
     *
     * @param deviceCapabilities
     */
    abstract fun onGetDeviceCapabilities(deviceCapabilities: List<OnoMiuraDeviceCapability>)

    /**
     * Event occurs when Ono receives P2PE status via bluetooth.
     *
     * @param isInitialized
     * @param isPinReady
     * @param isSREDReady
     * @param isKeyInjectionVerification
     */
    abstract fun onGetP2PEStatusInfo(isInitialized: Boolean?, isPinReady: Boolean?, isSREDReady: Boolean?, isKeyInjectionVerification: Boolean)

    /**
     * Event occurs when Ono receives PED Config via bluetooth.
     *
     * @param versionMap
     */
    abstract fun onGetPEDConfigInfo(versionMap: Map<String, String>?)

    /**
     * Event occurs when Ono receives battery status via bluetooth.
     *
     * @param chargingStatus
     * @param batteryLevel
     */
    abstract fun onGetBatteryStatusInfo(chargingStatus: Int, batteryLevel: Int)

    /**
     * Event occurs when Ono receives software info via bluetooth.
     *
     * @param miuraOS
     * @param miuraMPI
     */
    abstract fun onGetSoftwareInfo(miuraOS: OnoMiuraOS, miuraMPI: OnoMiuraMPI)

    /**
     * Event occurs when Ono receives Bluetooth info via bluetooth.
     *
     * @param bluetoothInfo
     */
    abstract fun onGetBluetoothInfo(bluetoothInfo: Map<String, String>?)

    /**
     * Failure counterpart of onGetDeviceCapabilities. These failure events carry only a reason
     * string, and the request that failed is identified by which callback fires, not by a
     * MiuraCommandType as in onAsyncProcessException. An empty capability list on the success path
     * is a separate outcome from this failure.
     */
    abstract fun onGetDeviceCapabilitiesFailed(reason: String)

    /**
     * Failure counterpart of onGetP2PEStatusInfo. It carries the same isKeyInjectionVerification
     * flag that was passed to getP2PEStatus, so a handler can route the failure back to the flow
     * that made the request.
     */
    abstract fun onGetP2PEStatusInfoFailed(reason: String, isKeyInjectionVerification: Boolean)

    /**
     * Failure counterpart of onGetPEDConfigInfo. No version map is delivered on this path, and an
     * empty map on the success path is a separate outcome.
     */
    abstract fun onGetPEDConfigInfoFailed(reason: String)

    /**
     * Failure counterpart of onGetBatteryStatusInfo. No charging status or battery level values
     * come with this event.
     */
    abstract fun onGetBatteryStatusInfoFailed(reason: String)

    /**
     * Failure counterpart of onGetSoftwareInfo. This is distinct from a successful call with both
     * miuraOS and miuraMPI null, which onGetSoftwareInfo allows.
     */
    abstract fun onGetSoftwareInfoFailed(reason: String)

    /**
     * Failure counterpart of onGetBluetoothInfo. No info map is delivered here, and an empty map
     * on the success path is a separate outcome.
     */
    abstract fun onGetBluetoothInfoFailed(reason: String)

    // endregion

    // region Keypad, Text Display, and Tipping Events

    /**
     * Event occurs when text has been displayed on the POI terminal.
     *
     * @param clearCommandAfterExecution
     * @param shownMessage
     */
    abstract fun onTextDisplayed(clearCommandAfterExecution: MiuraCommandType, shownMessage: OnoMiuraText)

    /**
     * Event occurs when an attempt to display text on the POI terminal fails.
     *
     * @param clearCommandAfterExecution
     * @param shownMessage
     */
    abstract fun onTextDisplayedFailed(clearCommandAfterExecution: MiuraCommandType, shownMessage: OnoMiuraText)

    /**
     * Event used to update the user on key presses on the POI.
     *
     * @param pressedButton
     * @param keyIndex
     */
    abstract fun onKeyPressed(pressedButton: OnoMiuraButton?, keyIndex: Int)

    /**
     * Event occurs when the user has entered a tip amount.
     *
     * @param amount
     */
    abstract fun tipAmountEntered(amount: Int)

    /**
     * The keypad status.
     *
     * @param isEnabled
     */
    abstract fun keypadStatus(isEnabled: Boolean)

    // endregion

    // region Firmware-related Events

    /**
     * Event occurs when a firmware update has finished.
     *
     * @param availableUpdate
     * @param wasSuccessful
     * @param errorMessage
     */
    abstract fun onUpdateFinished(availableUpdate: AvailableUpdate, wasSuccessful: Boolean, errorMessage: String?)

    /**
     * Event occurs after POI successfully injects RKI data (keys).
     */
    abstract fun onSuccessfulKeyInjection()

    /**
     * Event occurs with the PED file data read from the POI.
     */
    abstract fun onRkiPedFiles(fileDataMap: Map<String, String>)

    /**
     * Event occurs when PED files are read from POI.
     *
     * @param fileName
     * @param fileNumber
     * @param totalNumberOfFiles
     */
    abstract fun onGettingPedFile(fileName: String, fileNumber: Int, totalNumberOfFiles: Int)

    /**
     * Event occurs when a PED file is being written.
     *
     * @param fileName
     * @param fileSize
     * @param fileNumber
     * @param totalNumberOfFiles
     */
    abstract fun onWritingPedFile(fileName: String, fileSize: Int, fileNumber: Int, totalNumberOfFiles: Int)

    /**
     * Event occurs with capture of PED files.
     *
     * @param fileName
     * @param progress
     * @param fileNumber
     * @param totalNumberOfFiles
     */
    abstract fun onGetPedFileProgress(fileName: String, progress: Float, fileNumber: Int, totalNumberOfFiles: Int)

    /**
     * Event occurs when an asynchronous process throws an exception.
     *
     * @param commandType
     * @param exceptionDescription
     * @param exceptionCause
     */
    abstract fun onAsyncProcessException(commandType: MiuraCommandType, exceptionDescription: String, exceptionCause: Throwable?)

    // endregion

}
