/*
 * Turns each request for a Dspread QPOS reader into a QueueCommand and hands it to a shared
 * TerminalCommandQueue, which runs the lambda against the IQposSDKService once the service is
 * ready. Results reach the rest of the SDK as store actions sent through dispatch, not as return
 * values, and some lambdas dispatch directly. Several commands release their own queue slot with
 * clearIfAction, either right after the SDK call or from a timer; the others never call it here.
 * Updates take one of two routes: RKI updates are parked in rkiAvailableUpdate until rkiFinished
 * reports them, and other updates are downloaded and forwarded as an EMV app update.
 */
package com.melvavik.ono.common.dspread.service

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.dspread.OnoDspreadUtils
import com.melvavik.ono.common.dspread.service.qpos.IQposSDKService
import com.melvavik.ono.common.dspread.service.qpos.QposCommandType
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposEmvOption
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposLcdModeAlign
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposTransactionType
import com.melvavik.ono.common.dspread.store.DspreadActions
import com.melvavik.ono.common.dspread.store.DspreadCommands
import com.melvavik.ono.common.dspread.store.TransactionConfig
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.models.unaryMinus
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.TerminalCommands
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.modules.updating.IOnoUpdateService
import com.melvavik.ono.common.queue.QueueCommand
import com.melvavik.ono.common.queue.TerminalCommandQueue
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.utils.Messages
import com.melvavik.ono.common.utils.OnoSdkUtils

/**
 * Every queued method builds its QueueCommand the same way, from the dispatch function, the
 * queue's sdkServiceTag, a QposCommandType and a lambda that receives the IQposSDKService.
 */
class DspreadService(
    val qposCommandQueue: TerminalCommandQueue<IQposSDKService, QposCommandType>,
    private val updateService: IOnoUpdateService,
    dispatch: (Action) -> Unit
) : DspreadServiceProtocol(dispatch) {

    /**
     * Log prefix used by the Logger calls in setAmount and performUpdate.
     */
    val TAG = "OnoSDK> DspreadService>"

    override fun connectTerminal(address: String) {
        // The connect command gets a 20000 ms timeout, the longest explicit one in this class.
        // Commands that pass no timeout get whatever QueueCommand uses when the argument is left
        // out.
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.CONNECT_TERMINAL,
            { it.connectBT(address) },
            20000L
        )

        // The lambda captures address, so the address given at call time is the one used whenever
        // the queue runs the command.
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun quickReset() {
        // Every pending command is dropped before the reset is enqueued, so the reset is not
        // queued behind them.
        clearAllQposCommands()
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.QUICK_RESET,
            { it.quickReset() })

        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun reconnectAfterDelay(delay: Long, terminal: Terminal) {
        // Nothing is enqueued while waiting. After delay ms the method only dispatches
        // ConnectTerminal for the terminal.
        OnoSDK.timerFactory().startTimer(delay) {
            dispatch(TerminalCommands.ConnectTerminal(terminal))
        }
    }

    override fun setBuzzerStatus(enableSound: Boolean) {
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.SET_BUZZER_STATUS,
            {
                // The SDK flag is the inverse of enableSound. Passing true sends 0 and passing
                // false sends 1.
                it.setBuzzerStatus(if (!enableSound) 1 else 0)
            },
            5000L
        )

        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun setShutdownTime(shutdownTime: Int) {
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.SET_SHUTDOWN_TIME,
            { it.setShutdownTime(shutdownTime) },
        )

        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    /**
     * Calls the same getQposInfo as checkTerminalStatus but under GET_TERMINAL_INFO and with no
     * explicit timeout, so the two requests can be told apart by command type.
     */
    override fun getTerminalInfo() {
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.GET_TERMINAL_INFO,
            { it.getQposInfo() },
        )

        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun delayCheckTerminalStatus(delay: Long, statusCheckId: Int) {
        // statusCheckId is not used here. It is carried in the CheckTerminalStatus action
        // dispatched after the delay.
        OnoSDK.timerFactory().startTimer(delay) {
            dispatch(DspreadActions.CheckTerminalStatus(statusCheckId))
        }
    }

    /**
     * Status checks use a short 3000 ms timeout. They are distinguished from getTerminalInfo only
     * by the GET_TERMINAL_STATUS type.
     */
    override fun checkTerminalStatus() {
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.GET_TERMINAL_STATUS,
            { it.getQposInfo() },
            3000L
        )

        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun getTerminalId() {
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.GET_QPOS_ID,
            { it.getQposId() },
        )

        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun disconnect() {
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.DISCONNECT_TERMINAL,
            { it.disconnectBT() }
        )
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun doTrade(
        transaction: Transaction,
        transactionConfig: TransactionConfig,
        cardPromptMode: CardPromptMode,
        keyIndex: Int
    ) {
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.DO_TRADE,
            {
                // All four arguments are forwarded unchanged to the SDK's doTrade when the queue
                // runs the command.
                it.doTrade(transaction, transactionConfig, cardPromptMode, keyIndex)
            }
        )
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun requestPin(maskedPan: SensitiveString, timeout: Int, keyIndex: Int) {
        // maskedPan is passed to the SDK still wrapped as a SensitiveString.
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.REQUEST_PIN,
            { it.requestPin(maskedPan, timeout, keyIndex) }
        )

        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun setAmount(amountInCents: Long, currency: OnoCurrency) {
        Logger.d(TAG, "setAmount: amountInCents = $amountInCents, currencyCode = $currency")

        // The currency is mapped to the terminal's code by OnoDspreadUtils. The amount is sent as
        // a base-10 digit string, for example 1250 cents becomes "1250".
        val currencyCode = OnoDspreadUtils.currencyCode(currency)
        val transactionType = OnoQposTransactionType.GOODS
        val amount = amountInCents.toString(10)
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.SET_TRADE_AMOUNT,
            {
                // The currency symbol icon is set before the amount, inside the same queued
                // command, so both reach the terminal in that order.
                it.setAmountIcon(currency.symbol)
                // Every call uses the literal "0" as the second argument, GOODS as the transaction
                // type and true as the last flag. Only the amount and currency code vary.
                it.setAmount(
                    amount,
                    "0",
                    currencyCode,
                    transactionType,
                    true
                )
            }
        )
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun doEMV(presentationMode: PresentationMode) {
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.DO_EMV_APP,
            {
                // Every call starts the EMV app with START_WITH_FORCE_ONLINE.
                it.doEmvApp(OnoQposEmvOption.START_WITH_FORCE_ONLINE)
            }
        )
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun setTime() {
        // The time is sent under the GET_TERMINAL_TIME command type.
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.GET_TERMINAL_TIME,
            {
                it.sendTime()
                // The slot is cleared right after sendTime, so the queue does not wait for a
                // response to this command.
                qposCommandQueue.clearIfAction(QposCommandType.GET_TERMINAL_TIME)
            }
        )
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun fetchNFCBatchData() {
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.GET_NFC_BATCH_DATA,
            {
                // The batch result is read as a map and only its "tlv" entry is used. A missing
                // entry or a null value takes the error branch.
                val tlv = it.nfcBatchData()["tlv"] as String?
                if (tlv != null) {
                    // The TLV is wrapped as a SensitiveString and sent as AuthorizationTLV, with
                    // null as the second argument.
                    dispatch(DspreadActions.AuthorizationTLV(SensitiveString(tlv), null))
                } else {
                    val tlvError =
                        -"We did not receive TLV from the NFC batch data from the QPOS"
                    // With no TLV, the transaction is failed with DidNotReceiveTLV, reported for
                    // the DSPREAD manufacturer.
                    val terminalError =
                        TerminalError.DidNotReceiveTLV(tlvError, null)
                    dispatch(
                        TransactionActions.TransactionErrorOccurred(
                            terminalError,
                            Manufacturer.DSPREAD
                        )
                    )
                }
                // The slot is cleared in both branches, after the result or error has been
                // dispatched.
                qposCommandQueue.clearIfAction(QposCommandType.GET_NFC_BATCH_DATA)
            }
        )
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun discardNFCBatchData(message: String) {
        // Reuses the GET_NFC_BATCH_DATA type, so it occupies the same slot as fetchNFCBatchData.
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.GET_NFC_BATCH_DATA,
            {
                // The batch data is read and discarded. The slot is then cleared before
                // NfcFallback is dispatched with the caller's message.
                it.nfcBatchData()
                qposCommandQueue.clearIfAction(QposCommandType.GET_NFC_BATCH_DATA)

                dispatch(DspreadActions.NfcFallback(message))
            }
        )
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun submitEMVOption(emvOption: Int) {
        // emvOption is passed as is to selectEmvApp. No range check is made here.
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.EMV_APP_SELECTED,
            { it.selectEmvApp(emvOption) }
        )

        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun submitAPRC(arpc: SensitiveString) {
        // The raw ARPC is unwrapped from its SensitiveString only inside the lambda, when the
        // queue runs the command.
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.SUBMIT_ARPC,
            { it.sendOnlineProcessResult(arpc.value) }
        )

        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun checkCardExists(delay: Long?) {
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.CHECK_IF_CARD_EXISTS,
            {
                // With a delay, the command lambda returns at once and isCardExist runs later from
                // the timer, using the same service reference captured in it. Without a delay, it
                // runs immediately. Both paths pass 1.
                if (delay != null) {
                    OnoSDK.timerFactory().startTimer(delay) {
                        it.isCardExist(1)
                    }
                } else {
                    it.isCardExist(1)
                }
            }
        )
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun cancelTrade() {
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.CANCEL_TRADE,
            { it.cancelTrade() }
        )
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    /**
     * The on-screen duration and the MessageTimeout action are both derived from timeoutInSeconds,
     * falling back to maximumMessageTimeout when it is null.
     */
    override fun showMessage(
        message: String,
        timeoutInSeconds: Int?,
        maximumMessageTimeout: Int,
        timeoutDelay: Int
    ) {
        val query = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.DISPLAY_MESSAGE,
            {
                val align = OnoQposLcdModeAlign.LCD_MODE_ALIGNCENTER
                // The message is shown centred. The terminal display time is timeoutInSeconds, or
                // maximumMessageTimeout seconds when that is null.
                it.lcdShowCustomDisplay(align, message, timeoutInSeconds ?: maximumMessageTimeout)
                // The slot is held 2 s longer than the display time, for example 5 s gives 7000
                // ms. When timeoutInSeconds is null it is held for timeoutDelay ms instead.
                val messageTimeout =
                    if (timeoutInSeconds != null) ((timeoutInSeconds + 2) * 1000).toLong() else timeoutDelay.toLong()
                OnoSDK.timerFactory().startTimer(messageTimeout) {
                    qposCommandQueue.clearIfAction(QposCommandType.DISPLAY_MESSAGE)
                }
            }
        )
        qposCommandQueue.performActionOnServiceWhenReady(query)
        // This timer starts when the command is enqueued, not when the display command runs. For
        // example, 5 s dispatches MessageTimeout after 5000 ms, and null uses
        // maximumMessageTimeout * 1000.
        val timeoutInMilliseconds = (timeoutInSeconds ?: maximumMessageTimeout) * 1000
        OnoSDK.timerFactory().startTimer(timeoutInMilliseconds.toLong()) {
            dispatch(DspreadActions.MessageTimeout(message, timeoutInSeconds))
        }
    }

    override fun clearMessage() {
        val query = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.CLEAR_MESSAGE,
            {
                it.lcdShowCloseDisplay()
                // After closing the display, the CLEAR_MESSAGE slot is held for 1000 ms before it
                // is released.
                OnoSDK.timerFactory().startTimer(1000L) {
                    qposCommandQueue.clearIfAction(QposCommandType.CLEAR_MESSAGE)
                }
            }
        )
        qposCommandQueue.performActionOnServiceWhenReady(query)
    }

    override fun clearQposCommand(queueCommand: QueueCommand<IQposSDKService, QposCommandType>) {
        // Removes only the given command, unlike clearAllQposCommands which empties every enqueued
        // command.
        qposCommandQueue.clearSpecificAction(queueCommand)
    }

    override fun clearAllQposCommands() {
        qposCommandQueue.clearAllEnqueuedCommands()
    }

    override fun resetQpos() {
        // Pending commands are cleared first, as in quickReset, so the reset is enqueued without
        // them ahead of it.
        clearAllQposCommands()
        val query = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.RESET_TERMINAL,
            {
                it.resetPosStatus()
                // The RESET_TERMINAL slot stays held for 1500 ms after resetPosStatus before it is
                // released.
                OnoSDK.timerFactory().startTimer(1500L) {
                    qposCommandQueue.clearIfAction(QposCommandType.RESET_TERMINAL)
                }
            }
        )
        qposCommandQueue.performActionOnServiceWhenReady(query)
    }

    override fun cancelOnEmvAppSelection() {
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.CANCEL_EMV_APP_SELECTION,
            {
                it.cancelSelectEmvApp()
                // The CANCEL_EMV_APP_SELECTION slot is held for 500 ms after cancelSelectEmvApp
                // before it is released.
                OnoSDK.timerFactory().startTimer(500L) {
                    qposCommandQueue.clearIfAction(QposCommandType.CANCEL_EMV_APP_SELECTION)
                }
            }
        )
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun updateEMV(emvApp: String, emvCapk: String) {
        // The app and CAPK strings are passed unchanged to updateEmvConfig under
        // UPDATE_EMV_CONFIG.
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.UPDATE_EMV_CONFIG,
            { it.updateEmvConfig(emvApp, emvCapk) }
        )
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    /**
     * Holds the RKI update between performUpdate and rkiFinished. It is null whenever no RKI
     * result is awaited, and a second RKI update overwrites the first.
     */
    var rkiAvailableUpdate: AvailableUpdate? = null

    override fun performUpdate(availableUpdate: AvailableUpdate) {
        // Only the first file's type decides the route. An empty file list gives a null type and
        // takes the download branch.
        val file = availableUpdate.files.firstOrNull()

        when (file?.type) {
            "RKI" -> {
                // The update is stored before InitiateRki is dispatched, so rkiFinished can report
                // it however soon the result arrives.
                rkiAvailableUpdate = availableUpdate
                dispatch(TerminalActions.InitiateRki())
            }
            else -> {
                Logger.i(TAG, "Perform Update: $availableUpdate")
                // On success, the downloaded map is expected to hold both "app" and "capk" byte
                // arrays. The error callback reports failure with the service's message.
                updateService.downloadAndVerifyUpdate(availableUpdate,
                    { fileStringMap: Map<String, ByteArray> ->
                        val appContainsKey = fileStringMap.containsKey("app")
                        val capkContainsKey = fileStringMap.containsKey("capk")
                        // If either key is missing, the update is reported as failed with the
                        // unknown-type message, not as a download error.
                        if (appContainsKey && capkContainsKey) {
                            val appData = fileStringMap["app"]
                            val capkData = fileStringMap["capk"]
                            // Both keys are present but a value is null, so the update is finished
                            // as failed without sending anything to the terminal.
                            if (appData != null && capkData != null) {
                                // Each byte array is converted to a hex string before being
                                // dispatched with the original update in PerformEMVAppUpdate.
                                val appStr = OnoSdkUtils.byteArrayToHexString(appData)
                                val capkStr = OnoSdkUtils.byteArrayToHexString(capkData)
                                dispatch(
                                    DspreadCommands.PerformEMVAppUpdate(
                                        appStr,
                                        capkStr,
                                        availableUpdate
                                    )
                                )
                            } else {
                                dispatch(
                                    TerminalActions.UpdateFinished(
                                        availableUpdate,
                                        false,
                                        "Couldn't load app and capk strings for emv update",
                                        Manufacturer.DSPREAD
                                    )
                                )
                            }

                        } else {
                            dispatch(
                                TerminalActions.UpdateFinished(
                                    availableUpdate,
                                    false,
                                    "Update of unknown type attempted",
                                    Manufacturer.DSPREAD
                                )
                            )
                        }
                    },
                    { error: String ->
                        dispatch(
                            TerminalActions.UpdateFinished(
                                availableUpdate,
                                false,
                                error,
                                Manufacturer.DSPREAD
                            )
                        )
                    }
                )
            }
        }
    }

    override fun rkiFinished(wasSuccessful: Boolean, errorMessage: String?) {
        // Nothing is dispatched when no RKI update is stored, so an unexpected or repeated call is
        // ignored.
        rkiAvailableUpdate?.let {
            // On failure, the message is built by Messages.Internal.rkiFailedError, using
            // "Unknown" when errorMessage is null. On success, the message is null.
            val payload = TerminalActions.UpdateFinished(
                it,
                wasSuccessful,
                if (wasSuccessful) null else Messages.Internal.rkiFailedError(errorMessage ?: "Unknown"),
                Manufacturer.DSPREAD
            )
            // The field is cleared before dispatching, so a second rkiFinished, even one triggered
            // by this dispatch, finds null and reports nothing.
            rkiAvailableUpdate = null
            dispatch(payload)
        }
    }

    override fun retrieveEmvConfigVersion() {
        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.RETRIEVE_EMV_CONFIG,
            { it.retrieveEMVConfig("9F0607A0000000031010") }
        )
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun getKeyCheckValues() {
        // Any pending key injection and any earlier KCV request are cleared, so only this request
        // is pending under the GET_KCV type.
        qposCommandQueue.clearIfAction(QposCommandType.INJECT_KEYS)
        qposCommandQueue.clearIfAction(QposCommandType.GET_KCV)

        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.GET_KCV,
            {
                it.getKeyCheckValues()
            }
        )
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun setMasterKey(keysData: SensitiveMap) {
        // Any pending INJECT_KEYS command is cleared first, so a new injection replaces an older
        // one instead of queueing behind it.
        qposCommandQueue.clearIfAction(QposCommandType.INJECT_KEYS)

        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.INJECT_KEYS,
            { it.setMasterKey(keysData) }
        )
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }

    override fun updateIPEK(keysData: SensitiveMap) {
        // Shares the INJECT_KEYS type with setMasterKey, so calling either one clears a pending
        // injection from the other.
        qposCommandQueue.clearIfAction(QposCommandType.INJECT_KEYS)

        val queueCommand = QueueCommand<IQposSDKService, QposCommandType>(
            dispatch,
            qposCommandQueue.sdkServiceTag,
            QposCommandType.INJECT_KEYS,
            { it.updateIPEK(keysData) }
        )
        qposCommandQueue.performActionOnServiceWhenReady(queueCommand)
    }


}
