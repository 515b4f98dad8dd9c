/*
 * Drives a card terminal by turning each request from the base protocol into a QueueCommand on a
 * shared TerminalCommandQueue, whose closure calls the matching IMiuraSDKService method when the
 * queue runs it. Results and failures go back to the app as Actions through dispatch, and connect
 * and disconnect retry in place before reporting failure. Two timers share state across calls: one
 * dispatches an idle-screen command and one a battery-status command. Many user-facing flows
 * (transactions, tipping, keypad, updates) cancel both timers first, so neither fires in the
 * middle of that flow. Updates split into a remote key injection path, remembered in
 * rkiAvailableUpdate until rkiFinished, and a download path that queues PERFORM_UPDATE only after
 * the files are downloaded and verified.
 */
package com.melvavik.ono.common.miura.service

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.models.OnoMiuraCardData
import com.melvavik.ono.common.miura.models.OnoMiuraOS
import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.miura.service.miura.IMiuraSDKService
import com.melvavik.ono.common.miura.service.miura.MiuraCommandType
import com.melvavik.ono.common.miura.store.MiuraActions
import com.melvavik.ono.common.miura.store.MiuraCommands
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalStatusMessage
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.updating.IOnoUpdateService
import com.melvavik.ono.common.queue.QueueCommand
import com.melvavik.ono.common.queue.TerminalCommandQueue
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.timer.ITimerJob
import com.melvavik.ono.common.utils.Messages
import kotlin.math.max

/**
 * Holds the only mutable state here: the two timer handles and the pending RKI update. Every
 * command method shares the one injected queue. Command types that are cleared explicitly
 * (connect, disconnect, transaction completed, unregister, hard reset) call clearIfAction from
 * inside their own execution path.
 */
class MiuraService(
    private val miuraCommandQueue: TerminalCommandQueue<IMiuraSDKService, MiuraCommandType>,
    dispatch: (Action) -> Unit,
    val updateService: IOnoUpdateService,
) : OnoMiuraServiceProtocol(dispatch) {

    /**
     * The pending timer that dispatches MiuraCommands.IdleSession. It is replaced or nulled only
     * by showIdleTextAfterMillis, and cancelled by cancelScheduledTimers.
     */
    var autoShowIdleScreenTimer: ITimerJob? = null
        private set
    /**
     * The pending timer that dispatches GetBatteryStatusInfo. Unlike the other two fields it has a
     * public setter, and connect cancels it before queuing the connection.
     */
    var delayCheckStatusTimer: ITimerJob? = null
    /**
     * Set only when performUpdate sees an RKI update, and reset to null by rkiFinished. Its
     * non-null value is what lets rkiFinished report a result.
     */
    var rkiAvailableUpdate: AvailableUpdate? = null
        private set

    val tag: String = OnoMiuraUtils.loggingTag("MiuraService")

    /**
     * Cancels any pending battery check before queuing, so no status request is dispatched against
     * a terminal that is still connecting. The one-minute execution timeout covers all the retry
     * attempts together.
     */
    override fun connect(terminal: Terminal) {
        delayCheckStatusTimer?.cancel()

        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.CONNECT_TERMINAL,
                actionExecution = { miuraService ->
                    connectTerminalWithRetries(miuraService, terminal, 3, null)
                },
                executionTimeoutMillis = ONE_MINUTE_DELAY_MILLIS
            )
        )
    }

    /**
     * Retries by recursion with no delay between attempts. Each failure passes its exception down,
     * so the final report carries the message of the last attempt. On success it returns without
     * dispatching anything itself.
     */
    private fun connectTerminalWithRetries(
        miuraService: IMiuraSDKService,
        terminal: Terminal,
        retries: Int,
        thrownException: Throwable?
    ) {
        // Reached only after every attempt has thrown, or at once if the caller passes a negative
        // count. The message falls back to a generic text when no exception was recorded, or when
        // the exception has no message. isPaired travels with the failure.
        if (retries < 0) {
            dispatch(
                MiuraActions.TerminalConnectionFailed(
                    if (thrownException == null) "all connection attempts failed"
                    else thrownException.message ?: "connect terminal threw an exception",
                    terminal.isPaired
                )
            )
            // Called after the failure action, so the CONNECT_TERMINAL command is handed back to
            // the queue only once its outcome has been dispatched.
            miuraCommandQueue.clearIfAction(MiuraCommandType.CONNECT_TERMINAL)
            return
        }

        try {
            // The connector is set before the session opens, because openSession uses the same
            // address. A throw from either call counts as one failed attempt.
            miuraService.setConnector(terminal.address)
            miuraService.openSession(terminal.serialNumber, terminal.address)
        } catch (exception: Throwable) {
            // Throwable.message can be null, so toString keeps the log line informative by at
            // least naming the exception class.
            val errorMessage = exception.message ?: exception.toString()
            Logger.e(tag, "connectTerminalWithRetries: retryNo=$retries errorMessage=$errorMessage")

            connectTerminalWithRetries(miuraService, terminal, retries - 1, exception)
        }
    }

    /**
     * Cancels both scheduled timers first, so neither an idle-screen nor a battery dispatch
     * follows the disconnect.
     */
    override fun disconnect() {
        cancelScheduledTimers()

        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.DISCONNECT_TERMINAL,
                actionExecution = { miuraService ->
                    disconnectWithRetries(miuraService, 3, null)
                },
                executionTimeoutMillis = ONE_MINUTE_DELAY_MILLIS
            )
        )
    }

    /**
     * Works like connectTerminalWithRetries: four attempts for an initial count of 3, and
     * TerminalDisconnected is sent with an error text only after the last one fails.
     */
    private fun disconnectWithRetries(miuraService: IMiuraSDKService, retries: Int, thrownException: Throwable?) {
        if (retries < 0) {
            dispatch(
                MiuraActions.TerminalDisconnected(
                    thrownException?.message
                        ?: "Exception occurred when disconnecting from the current terminal"
                )
            )
            miuraCommandQueue.clearIfAction(MiuraCommandType.DISCONNECT_TERMINAL)
            return
        }

        // The success dispatch and clearIfAction sit inside the try, so an exception from either
        // of them also leads to another attempt, just as a failed closeSession does.
        try {
            miuraService.closeSession()
            dispatch(
                MiuraActions.TerminalDisconnected(errorMessage = null)
            )
            miuraCommandQueue.clearIfAction(MiuraCommandType.DISCONNECT_TERMINAL)
        } catch (exception: Throwable) {
            val errorMessage = exception.message ?: exception.toString()
            Logger.e(tag, "disconnectWithRetries: retryNo=$retries errorMessage=$errorMessage")

            disconnectWithRetries(miuraService, retries - 1, exception)
        }
    }

    /**
     * The 4000 ms timer is not stored in a field, so cancelScheduledTimers and
     * clearAllCommandFromQueue cannot cancel it. It dispatches TerminalAvailable four seconds
     * later whatever happens in between.
     */
    override fun delaySetTerminalAvailable(terminal: Terminal) {
        OnoSDK.timerFactory().startTimer(4000) { dispatch(TerminalActions.TerminalAvailable(terminal)) }
    }

    override fun startTransaction(
        transactionAmount: Long,
        transactionCurrency: OnoCurrency,
        cardPresentationMode: CardPromptMode
    ) {
        // Stops a pending IdleSession or battery-status dispatch from reaching the terminal while
        // the card prompt is showing.
        cancelScheduledTimers()

        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.START_TRANSACTION,
                actionExecution = {
                    it.registerEventHandlers()
                    if (cardPresentationMode.canTapCard()) {
                        // toInt keeps only the low 32 bits of the Long, so an amount passed here
                        // must fit in an Int. For example, 1250 minor units passes through
                        // unchanged.
                        it.startContactlessTransaction(
                            transactionAmount.toInt(),
                            transactionCurrency.currencyCode,
                            cardPresentationMode
                        )
                    } else {
                        // The contact path builds its own prompt text from mode, currency and
                        // amount. It gives the SDK a 300,000 ms (five-minute) wait, separate from
                        // the 20-second queue execution timeout below.
                        it.startContactTransaction(
                            OnoMiuraText.presentCardPrompt(cardPresentationMode, transactionCurrency, transactionAmount),
                            cardPresentationMode,
                            5 * ONE_MINUTE_DELAY_MILLIS
                        )
                    }
                },
                executionTimeoutMillis = 20_000
            )
        )
    }

    /**
     * The getters and passthrough commands from here on leave out executionTimeoutMillis. They
     * differ only in command type and in which SDK method the closure calls.
     */
    override fun doEMV(transactionAmount: Long, transactionCurrency: OnoCurrency) {
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.DO_EMV,
                actionExecution = { miuraService -> miuraService.doEMV(transactionAmount, transactionCurrency) }
            )
        )
    }

    override fun processARPC(arpc: SensitiveString) {
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.PROCESS_ARPC,
                actionExecution = { miuraService -> miuraService.processARPC(arpc) }
            )
        )
    }

    override fun abortTransaction(errorDetails: ErrorDetails, finalizeTransaction: Boolean) {
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.ABORT_TRANSACTION,
                actionExecution = { miuraService -> miuraService.abortTransaction(errorDetails, finalizeTransaction) }
            )
        )
    }

    /**
     * The timeout is set to null rather than a number, because the command waits on cardholder PIN
     * entry. The tip and update commands below do the same.
     */
    override fun askForPin(transactionAmount: Long, transactionCurrency: OnoCurrency, onoMiuraCardData: OnoMiuraCardData, topLineLabel: String) {
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.ASK_FOR_PIN,
                actionExecution = { miuraService -> miuraService.askForPin(transactionAmount, transactionCurrency, onoMiuraCardData, topLineLabel) },
                executionTimeoutMillis = null
            )
        )
    }

    override fun getBatteryStatus() {
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.GET_BATTERY_STATUS,
                actionExecution = { miuraService -> miuraService.getBatteryStatus() }
            )
        )
    }

    override fun getBluetoothInfo() {
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.GET_BLUETOOTH_INFO,
                actionExecution = { miuraService -> miuraService.getBluetoothInfo() }
            )
        )
    }

    override fun getDeviceCapabilities() {
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.GET_DEVICE_CAPABILITIES,
                actionExecution = { miuraService -> miuraService.getDeviceCapabilities() }
            )
        )
    }

    override fun getP2PEStatus(isKeyInjectionVerification: Boolean) {
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.GET_P2PE_STATUS,
                actionExecution = { miuraService -> miuraService.getP2PEStatus(isKeyInjectionVerification) }
            )
        )
    }

    override fun getPEDConfig() {
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.GET_PED_CONFIG,
                actionExecution = { miuraService -> miuraService.getPEDConfig() }
            )
        )
    }

    override fun getSoftwareInfo() {
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.GET_SOFTWARE_INFO,
                actionExecution = { miuraService -> miuraService.getSoftwareInfo() }
            )
        )
    }

    override fun displayText(miuraText: OnoMiuraText) {
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.DISPLAY_TEXT,
                actionExecution = { miuraService -> miuraService.displayText(miuraText, MiuraCommandType.DISPLAY_TEXT) }
            )
        )
    }

    /**
     * getDeviceName is read inside the closure, so the name comes from the SDK service at the
     * moment the command runs. With copy, every line of the text except the fourth stays as given.
     */
    override fun idleSession(miuraText: OnoMiuraText) {
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.IDLE_SESSION,
                actionExecution = { miuraService ->
                    miuraService.displayText(
                        miuraText.copy(forthLineMaxOf21Chars = "with ${miuraService.getDeviceName()}"),
                        MiuraCommandType.IDLE_SESSION
                    )
                }
            )
        )
    }

    /**
     * clearIfAction runs only after transactionCompleted returns normally. If the SDK call throws,
     * this closure does not reach it.
     */
    override fun transactionCompleted() {
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.TRANSACTION_COMPLETED,
                actionExecution = { miuraService ->
                    miuraService.transactionCompleted()
                    miuraCommandQueue.clearIfAction(MiuraCommandType.TRANSACTION_COMPLETED)
                }
            )
        )
    }

    /**
     * P2PE file retrieval and key injection below both allow ONE_MINUTE_DELAY_MILLIS * 10, which
     * is 600,000 ms.
     */
    override fun getDeviceP2PEFiles() {
        cancelScheduledTimers()

        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.TERMINAL_GET_P2PE_FILES,
                actionExecution = { it.getDeviceP2PEFiles() },
                executionTimeoutMillis = ONE_MINUTE_DELAY_MILLIS * 10
            )
        )
    }

    override fun injectKeys(keyInjectionDataMap: SensitiveMap) {
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.TERMINAL_KEY_INJECTION,
                actionExecution = { it.injectKeys(keyInjectionDataMap) },
                executionTimeoutMillis = ONE_MINUTE_DELAY_MILLIS * 10
            )
        )
    }

    /**
     * Timers are cancelled and a downloading message is shown before it branches, so both paths
     * begin from the same terminal state.
     */
    override fun performUpdate(availableUpdate: AvailableUpdate, os: OnoMiuraOS?) {
        Logger.i(tag, "Perform Update: $availableUpdate")
        cancelScheduledTimers()

        dispatch(TerminalActions.ConnectingMessageUpdated(TerminalStatusMessage.UpdateMessages.DOWNLOADING_UPDATES.translated()))

        // Only the first file's type decides the path. An empty file list gives null from
        // firstOrNull, so it takes the download branch.
        if (availableUpdate.files.firstOrNull()?.type == "RKI") {
            // Stored so rkiFinished can build UpdateFinished for this update later. The RKI flow
            // itself starts from the InitiateRki action.
            rkiAvailableUpdate = availableUpdate
            dispatch(TerminalActions.InitiateRki())
        } else {
            // Nothing is queued until the download and verification succeed. onComplete then
            // queues PERFORM_UPDATE with the verified resultMap, and onFailure reports an
            // unsuccessful UpdateFinished without touching the queue.
            updateService.downloadAndVerifyUpdate(
                availableUpdate,
                onComplete = { resultMap ->
                    miuraCommandQueue.performActionOnServiceWhenReady(
                        QueueCommand(
                            dispatch,
                            sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                            commandType = MiuraCommandType.PERFORM_UPDATE,
                            actionExecution = { it.performUpdate(availableUpdate, resultMap, os) },
                            executionTimeoutMillis = null
                        )
                    )
                },
                onFailure = { message ->
                    dispatch(
                        TerminalActions.UpdateFinished(
                            availableUpdate = availableUpdate,
                            wasSuccessful = false,
                            errorMessage = message,
                            manufacturer = Manufacturer.MIURA
                        )
                    )
                }
            )
        }
    }

    /**
     * This does nothing unless an RKI update is pending. On failure, a null errorMessage is
     * wrapped as "Unknown".
     */
    override fun rkiFinished(wasSuccessful: Boolean, errorMessage: String?) {
        // The action is built from the captured update before the field is cleared. Clearing it
        // before the dispatches turns a repeat call into a no-op.
        rkiAvailableUpdate?.let { update ->
            val action = TerminalActions.UpdateFinished(
                availableUpdate = update,
                wasSuccessful = wasSuccessful,
                errorMessage = if (wasSuccessful) null else Messages.Internal.rkiFailedError(errorMessage ?: "Unknown"),
                manufacturer = Manufacturer.MIURA
            )
            rkiAvailableUpdate = null
            // Status checks are restarted before the result is dispatched, so that order reaches
            // the dispatch target.
            dispatch(MiuraActions.RestartTerminalStatusChecks())
            dispatch(action)
        }
    }

    override fun doYouWantToTipPrompt(promptMessage: OnoMiuraText) {
        Logger.i(tag, "doYouWantToTipPrompt> Checking if the card holder wants to add Tip amount")
        cancelScheduledTimers()
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.DO_YOU_WANT_TO_TIP,
                actionExecution = { miuraService -> miuraService.doYouWantToTipPrompt(promptMessage) },
                executionTimeoutMillis = null
            )
        )
    }

    /**
     * The index and digit arguments are passed to the SDK unchanged. maxNumIntDigits and
     * numFractalDigits together set the shape of the amount the cardholder may type.
     */
    override fun askForTipAmount(
        topLinePromptIndex: Int,
        secondLinePromptIndex: Int,
        thirdLinePromptIndex: Int,
        maxNumIntDigits: Int,
        numFractalDigits: Int,
        numberPlaceHolder: String
    ) {
        Logger.i(tag, "askForTipAmount> requesting the Tip amount")
        cancelScheduledTimers()
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.TIP_AMOUNT_ENTRY,
                actionExecution = { miuraService ->
                    miuraService.askForTipAmount(
                        topLinePromptIndex,
                        secondLinePromptIndex,
                        thirdLinePromptIndex,
                        maxNumIntDigits,
                        numFractalDigits,
                        numberPlaceHolder
                    )
                },
                executionTimeoutMillis = null
            )
        )
    }

    override fun enableKeypad() {
        cancelScheduledTimers()
        Logger.i(tag, "enableKeypad")
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.ENABLE_KEYPAD,
                actionExecution = { miuraService -> miuraService.enableKeypad() }
            )
        )
    }

    override fun enableCardDataEvents() {
        cancelScheduledTimers()
        Logger.i(tag, "enableCardDataEvents")
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.ENABLE_CARD_DATA_EVENTS,
                actionExecution = { miuraService -> miuraService.cardStatus(true, MiuraCommandType.ENABLE_CARD_DATA_EVENTS) }
            )
        )
    }

    override fun unregisterDeviceConnectionListeners() {
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.UNREGISTER_LISTENERS,
                actionExecution = { miuraService ->
                    miuraService.unregisterDeviceConnectionListeners()
                    miuraCommandQueue.clearIfAction(MiuraCommandType.UNREGISTER_LISTENERS)
                }
            )
        )
    }

    /**
     * Removes only the given command, unlike clearAllCommandFromQueue, which empties the queue and
     * cancels the timers too.
     */
    override fun clearCommandFromQueue(command: QueueCommand<IMiuraSDKService, MiuraCommandType>) {
        Logger.i(tag, "clearCommand: command = $command")
        miuraCommandQueue.clearSpecificAction(command)
    }

    /**
     * Multiplying by 1000L does the math in Long, so large second counts do not overflow Int; for
     * example, 30 gives 30,000 ms. Cancelling the old timer first keeps at most one battery check
     * pending.
     */
    override fun delayGetDeviceBatteryStatus(delayInSeconds: Int) {
        delayCheckStatusTimer?.cancel()
        delayCheckStatusTimer = OnoSDK.timerFactory().startTimer(
            delayInSeconds * 1000L,
            { dispatch(MiuraCommands.GetBatteryStatusInfo()) }
        )
    }

    override fun showIdleTextAfterMillis(timeMillis: Long) {
        // Negative input is treated as zero. For example, -500 becomes 0, which cancels any
        // pending idle timer and stores null.
        val sanitizedMillis = max(0L, timeMillis)
        autoShowIdleScreenTimer = when (sanitizedMillis) {
            0L -> {
                autoShowIdleScreenTimer?.cancel()
                null
            }
            else -> {
                // A positive delay such as 3000 cancels any earlier timer and stores the new one,
                // so only the most recent request can show the idle screen.
                autoShowIdleScreenTimer?.cancel()
                OnoSDK.timerFactory().startTimer(sanitizedMillis) { dispatch(MiuraCommands.IdleSession()) }
            }
        }
    }

    /**
     * Covers both stored timers and every queued command. The unstored timer from
     * delaySetTerminalAvailable is not included.
     */
    override fun clearAllCommandFromQueue(reason: String) {
        Logger.d(tag, "Clearing all miura commands from the queue and terminate scheduled timers because of: $reason")
        cancelScheduledTimers()
        miuraCommandQueue.clearAllEnqueuedCommands()
    }

    override fun hardResetAndReconnectDevice(
        dispatchOnReconnect: List<Action>,
        dispatchOnDisconnected: List<Action>
    ) {
        // Both callbacks clear the HARD_RESET command before dispatching the caller's actions, so
        // actions that queue new terminal commands are not left behind the reset.
        val onReconnect = {
            miuraCommandQueue.clearIfAction(MiuraCommandType.HARD_RESET)
            dispatchOnReconnect.forEach(dispatch)
        }

        val onDisconnected = {
            miuraCommandQueue.clearIfAction(MiuraCommandType.HARD_RESET)
            dispatchOnDisconnected.forEach(dispatch)
        }

        // Clearing runs before the reset is queued. Clearing after it would remove the HARD_RESET
        // command along with everything else.
        clearAllCommandFromQueue("Hard resetting the card machine.")
        miuraCommandQueue.performActionOnServiceWhenReady(
            QueueCommand(
                dispatch,
                sdkServiceTag = miuraCommandQueue.sdkServiceTag,
                commandType = MiuraCommandType.HARD_RESET,
                actionExecution = { miuraService -> miuraService.hardResetAndReconnectDevice(onReconnect, onDisconnected) }
            )
        )
    }

    override fun getKeyCheckValues() {
        // Miura terminals report an empty key check value mapping
        dispatch(TerminalActions.GotKeyCheckValues(emptyMap()))
    }

    /**
     * Cancels the timers but leaves their fields set, so the fields may hold timers that are
     * already cancelled. showIdleTextAfterMillis and delayGetDeviceBatteryStatus cancel again
     * before replacing them.
     */
    private fun cancelScheduledTimers() {
        delayCheckStatusTimer?.cancel()
        autoShowIdleScreenTimer?.cancel()
    }

    companion object {
        /**
         * The base unit for the connect and disconnect timeouts, the five-minute contact card wait
         * and the ten-minute P2PE file and key injection timeouts.
         */
        private const val ONE_MINUTE_DELAY_MILLIS: Long = 60_000L
    }
}
