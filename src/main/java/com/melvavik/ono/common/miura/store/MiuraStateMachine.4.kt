package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.miura.OnoMiuraStatusMessages
import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionStep
import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.models.unaryMinus
import com.melvavik.ono.common.modules.terminal.TerminalActions.RkiFailed
import com.melvavik.ono.common.modules.terminal.TerminalActions.RkiSuccessful
import com.melvavik.ono.common.modules.terminal.TerminalActions.TerminalInfoUpdated
import com.melvavik.ono.common.modules.terminal.TerminalCommands.PerformUpdate
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.TransactionCommands.AbortTransaction
import com.melvavik.ono.common.modules.transaction.TransactionCommands.TransactionCompleted
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.models.RKIError
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages.Error

class MiuraStateMachine : StateMachine<MiuraStateMachine.MiuraData> {

    companion object {
        private val tag = OnoMiuraUtils.loggingTag("MiuraStateMachine")
    }

    private fun cardInserted(state: MiuraData, action: MiuraActions.CardInserted): StateMachineResult<MiuraData> {
        // A null transaction here is expected after a cancel during PIN entry, so the event is
        // ignored rather than reset.
        val transactionData = state.transactionData
            ?: return ignoredAction(
                state, action,
                "Got a card Inserted event for no transaction, this sometimes happens when there was a cancel event while asking for PIN"
            )
        val mode = PresentationMode.CHIP
        // Insertion is only accepted when the transaction already records CHIP as the provided
        // mode.
        if (transactionData.cardProvidedMode != mode) {
            return ignoredAction(
                state, action,
                OnoMiuraStatusMessages.unexpectedCardPresentationMode(mode, transactionData.cardProvidedMode)
            )
        }
        // An E5 response from the chip means the card declined the transaction
        if (action.tlv.value.startsWith("E5", ignoreCase = true)) {
            // A declined chip leaves the state untouched. Only the decline is reported.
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
        val tlvDecoderService = OnoSDK.tlvDecoderService
        // If no decoder service is available, this is null and the authorization data is still
        // sent without it.
        val string = tlvDecoderService?.extractHexStringFromTLV(action.tlv.value, "DFAE5A")?.let { SensitiveString(it) }
        val list = listOf<Action>(
            TransactionActions.TransactionProcessing(),
            TransactionActions.AuthorizationData(action.tlv, null, string),
            MiuraCommands.DisplayText(OnoMiuraText.PROCESSING)
        )
        // The app-selected notice is placed first, and only when app selection was asked and no
        // PIN is requested.
        val list1 = if (transactionData.askedAppSelection && !transactionData.askForPin) {
            listOf<Action>(TransactionActions.EMVAppSelectedOnReader()) + list
        } else {
            list
        }
        return StateMachineResult(
            state.copy(transactionData = transactionData.copy(transactionStep = OnoMiuraTransactionStep.AUTHORIZING)),
            list1
        )
    }

    private fun handleCardDataEvent(state: MiuraData, action: MiuraActions.CardData): StateMachineResult<MiuraData> =
        givenNonNullTransactionData(
            state, action,
            "Received the card data from the terminal but there's no transaction data present."
        ) { transactionData -> handleCardData(state, action, transactionData) }

    private fun processTransactionCardData(
        state: MiuraData,
        action: MiuraActions.ProcessTransactionCardData
    ): StateMachineResult<MiuraData> =
        givenNonNullTransactionData(
            state, action,
            "There's no miura transaction data that can be used to process the provided action."
        ) { transactionData -> processCardData(state, action, transactionData) }

    internal fun performFallback(
        state: MiuraData,
        reason: String,
        presentationMode: PresentationMode,
        newCardPromptMode: CardPromptMode?
    ): StateMachineResult<MiuraData> {
        val transactionData = state.transactionData
        val result = transactionData?.let {
            // An explicit prompt mode overrides the one derived from the current asking mode and
            // presentation mode.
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
        // A fallback without transaction data cannot build a prompt, so it hard-resets.
        return result ?: hardResetFromBadState(state, TransactionErrorDetails.TransactionInfoMissing(null))
    }

    private fun transactionAborted(state: MiuraData): StateMachineResult<MiuraData> {
        // Without transaction data or an abort mode, the abort is reported as a plain
        // cancellation. A new-transaction abort takes priority over a tipping abort.
        val mode = state.transactionData?.abortMode ?: AbortMode(false, false)
        return when {
            mode.isAbortForNewTransaction ->
                StateMachineResult(state, listOf(MiuraActions.ContinueInitialization()))
            // Only a tipping abort drops the transaction data. The other branches keep the state
            // unchanged.
            mode.isAbortTipping ->
                StateMachineResult(
                    state.copy(transactionData = null),
                    listOf(MiuraActions.TipRequestAborted("Tip request aborted by a merchant"))
                )
            else ->
                StateMachineResult(state, listOf(TransactionActions.TransactionCancelled(Manufacturer.MIURA)))
        }
    }

    private fun abortTransaction(state: MiuraData, action: AbortTransaction): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal -> abortTerminalTransaction(state, action, terminal) }

    private fun abortMiuraTransaction(
        state: MiuraData,
        action: MiuraActions.AbortTransaction
    ): StateMachineResult<MiuraData> {
        // While authorizing, the terminal is always told to abort, whatever the prompt or
        // presentation mode.
        if (state.transactionData?.transactionStep == OnoMiuraTransactionStep.AUTHORIZING) {
            return dispatchAbortCommand(state, action)
        }
        // Swipe or manual prompts, and swiped or tapped cards, are cancelled locally without
        // sending an abort to the terminal. Everything else, including no transaction data, goes
        // through the terminal abort.
        return when (state.transactionData?.cardAskingMode) {
            CardPromptMode.SWIPE, CardPromptMode.MANUAL_ENTRY -> transactionAborted(state)
            else -> when (state.transactionData?.cardProvidedMode) {
                PresentationMode.SWIPE, PresentationMode.NFC -> transactionAborted(state)
                else -> dispatchAbortCommand(state, action)
            }
        }
    }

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

    private fun terminalPEDConfig(state: MiuraData, action: MiuraActions.PEDConfigInfo): StateMachineResult<MiuraData> {
        val data = state.copy(connectionData = state.connectionData.copy(pedConfig = action.pedConfig))
        // Once connected, a new PED config only refreshes the terminal info. Before that, it is
        // only accepted in the GET_PED_CONFIG_INFO step, and the config is already applied to the
        // state passed on.
        return if (state.connectionData.connectionStatus == MiuraConnectionStatus.CONNECTED) {
            StateMachineResult(data, listOf(TerminalInfoUpdated(terminalInfo(data))))
        } else {
            givenConnectionState(state, MiuraConnectionStatus.GET_PED_CONFIG_INFO, action) { pedConfigReceived(data) }
        }
    }

    private fun terminalP2PEStatus(state: MiuraData, action: MiuraActions.P2PEStatusInfo): StateMachineResult<MiuraData> {
        // Key injection verification skips the connection state check. It succeeds only when P2PE
        // is not initialised and is ready for both PIN and card data.
        if (action.isKeyInjectionVerification) {
            // Only the first failing condition in this order is reported.
            val s = when {
                action.p2PEStatus.isInitialised -> "P2PE should not be marked as Initialized after key injection is finished"
                !action.p2PEStatus.isPINReady -> "P2PE is not ready for PIN encryption"
                !action.p2PEStatus.isCardDataReady -> "P2PE is not ready for card data encryption"
                else -> "P2PE is ready"
            }
            val list = if (!action.p2PEStatus.isInitialised && action.p2PEStatus.isPINReady &&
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
                    RkiFailed(RKIError.P2PEError(-s))
                )
            }
            return StateMachineResult(
                state.copy(connectionData = state.connectionData.copy(p2PEStatus = action.p2PEStatus)),
                list
            )
        }
        return givenConnectionState(state, MiuraConnectionStatus.FETCHING_P2PE_STATUS_INFO, action) {
            p2peStatusReceived(state, action)
        }
    }

    private fun terminalDeviceCapabilities(
        state: MiuraData,
        action: MiuraActions.DeviceCapabilities
    ): StateMachineResult<MiuraData> =
        givenConnectionState(state, MiuraConnectionStatus.GET_DEVICE_CAPABILITIES, action) {
            deviceCapabilitiesReceived(action, state)
        }

    /**
     * Clearing the count makes the next battery report count as check 1.
     */
    private fun restartTerminalStatusChecks(state: MiuraData): StateMachineResult<MiuraData> =
        StateMachineResult(
            state.copy(connectionData = state.connectionData.copy(statusUpdateChecks = null)),
            listOf(MiuraCommands.DelayGetBatteryStatusInfo(state.statusUpdateCheckDelay))
        )

    private fun transactionCompleted(state: MiuraData, action: TransactionCompleted): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal -> completeTransaction(action, state, terminal) }

    private fun terminalBatteryStatus(
        state: MiuraData,
        action: MiuraActions.BatteryStatusInfo
    ): StateMachineResult<MiuraData> {
        // While connected, battery reports are periodic status polls. Before that, they are only
        // accepted as the GET_BATTERY_STATUS step of connection setup.
        if (state.connectionData.connectionStatus == MiuraConnectionStatus.CONNECTED) {
            // The incremented count is stored modulo totalStatusUpdateChecksRequired, which must
            // be non-zero. For example, with 3 required checks and 2 stored, checks becomes 3 and
            // 0 is stored, so the next cycle starts again at 1.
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
            // This compares the unwrapped count. Disconnecting therefore happens only on the check
            // that reaches the total, and only if the battery status says not to stay connected.
            // Otherwise polling is rescheduled.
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
        return givenConnectionState(state, MiuraConnectionStatus.GET_BATTERY_STATUS, action) {
            batteryStatusReceived(state, action)
        }
    }

    private fun terminalUpdate(state: MiuraData, action: PerformUpdate): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal -> performTerminalUpdate(state, action, terminal) }

    private fun cardTapped(state: MiuraData, action: MiuraActions.CardTapped): StateMachineResult<MiuraData> {
        val transactionData = state.transactionData
        return when {
            transactionData == null -> ignoredAction(
                state, action,
                "iOS returns a MiuraActions.CardTapped with invalid TLV after cancelling while waiting for card"
            )
            // A tap is ignored only when the card is past presentation and a mode is already
            // recorded. A tap in another step with no mode still proceeds.
            transactionData.transactionStep != OnoMiuraTransactionStep.REQUEST_CARD_PRESENTATION &&
                transactionData.cardProvidedMode != null -> ignoredAction(
                state, action,
                OnoMiuraStatusMessages.cardAlreadyPresented(transactionData.transactionStep)
            )
            // An empty TLV is a bad state and forces a hard reset. It is checked before the
            // declined prefix.
            action.tlv.value.isEmpty() -> hardResetFromBadState(state, TerminalError.InvalidTLV(null))
            // A declined tap records NFC but leaves the step unchanged, so the transaction falls
            // back to chip without authorizing.
            action.tlv.value.startsWith("E5", ignoreCase = true) -> {
                val mode = PresentationMode.NFC
                val data = state.copy(transactionData = transactionData.copy(cardProvidedMode = mode))
                val list = listOf(TransactionActions.TransactionFallback("NFC declined, try using the CHIP", mode))
                StateMachineResult(data, list)
            }
            else -> {
                val tlvDecoderService = OnoSDK.tlvDecoderService
                val string = tlvDecoderService?.extractHexStringFromTLV(action.tlv.value, "DFAE5A")
                    ?.let { SensitiveString(it) }
                val mode = PresentationMode.NFC
                val data = state.copy(
                    transactionData = transactionData.copy(
                        transactionStep = OnoMiuraTransactionStep.AUTHORIZING,
                        cardProvidedMode = mode
                    )
                )
                val list = listOf<Action>(
                    TransactionActions.CardPresented(mode, "Processing payment"),
                    TransactionActions.TransactionProcessing(),
                    TransactionActions.AuthorizationData(action.tlv, null, string),
                    MiuraCommands.DisplayText(OnoMiuraText.PROCESSING)
                )
                StateMachineResult(data, list)
            }
        }
    }
}
