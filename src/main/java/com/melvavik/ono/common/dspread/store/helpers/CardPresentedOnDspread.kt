/*
 * Turns a card-presented event from a Dspread reader into the next reader state and a list of
 * follow-up actions and commands, choosing the path by presentation mode. A tap either waits for a
 * card-presence check or goes straight to fetching NFC batch data, and an inserted card starts EMV
 * processing. A swipe merges the stored and incoming trade data, needs a masked PAN, and then goes
 * either to PIN entry or straight to authorization. Any other mode is handled like a swipe but
 * without the masked-PAN or PIN checks.
 */
package com.melvavik.ono.common.dspread.store.helpers

import com.melvavik.ono.common.dspread.OnoDspreadUtils
import com.melvavik.ono.common.dspread.enums.TransactionStep
import com.melvavik.ono.common.dspread.store.DspreadActions
import com.melvavik.ono.common.dspread.store.DspreadCommands
import com.melvavik.ono.common.dspread.store.DspreadData
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages

internal object CardPresentedOnDspread {
    fun result(state: DspreadData, action: DspreadActions.CardPresented): StateMachineResult<DspreadData> {
        // Any mode other than NFC, CHIP or SWIPE, including ones added to the enum later, lands in
        // the fallback handler.
        return when (action.presentationMode) {
            PresentationMode.NFC -> handleCardTapped(state, action)
            PresentationMode.CHIP -> handleCardInserted(state, action)
            PresentationMode.SWIPE -> handleCardSwiped(state, action)
            else -> handleFallbackRequest(state, action)
        }
    }

    private fun handleCardTapped(
        state: DspreadData,
        action: DspreadActions.CardPresented,
    ): StateMachineResult<DspreadData> {
        // The presence check runs only when the terminal config sets checkChipOnNFC and the reader
        // is not at ENTER_PIN. For example, after a swipe has moved the step to ENTER_PIN, a tap
        // skips the check and goes straight to fetching batch data.
        return if (
                state.transactionStep != TransactionStep.ENTER_PIN
                && state.terminalConfig.checkChipOnNFC
        ) {
            // The state stays in READING_CARD and CheckCardExists is scheduled after
            // cardExistsDelayMillis. The action's tradeData replaces the stored map rather than
            // being merged into it.
            StateMachineResult(
                state = state.copy(
                    transactionStep = TransactionStep.READING_CARD,
                    presentationMode = action.presentationMode,
                    tradeData = action.tradeData,
                ),
                action = listOf(
                    TransactionActions.ReadingCard(),
                    DspreadCommands.CheckCardExists(
                        delay = state.cardExistsDelayMillis,
                    ),
                ),
            )
        } else {
            // This branch also replaces tradeData with the action's map, unlike the swipe and
            // fallback paths, which combine it with the stored data.
            StateMachineResult(
                state = state.copy(
                    transactionStep = TransactionStep.TRADE_RESULT,
                    presentationMode = action.presentationMode,
                    tradeData = action.tradeData,
                ),
                action = listOf(
                    TransactionActions.CardPresented(
                        presentationMode = PresentationMode.NFC,
                    ),
                    DspreadCommands.FetchNFCBatchData(),
                ),
            )
        }
    }

    private fun handleCardInserted(
        state: DspreadData,
        action: DspreadActions.CardPresented,
    ): StateMachineResult<DspreadData> {
        // The chip path leaves tradeData as it was and hands the mode to DoEMV, so card data
        // arrives through the EMV flow rather than through this action.
        return StateMachineResult(
            state = state.copy(
                transactionStep = TransactionStep.TRADE_RESULT,
                presentationMode = action.presentationMode,
            ),
            action = listOf(
                TransactionActions.CardPresented(
                    presentationMode = action.presentationMode,
                ),
                DspreadCommands.DoEMV(
                    presentationMode = action.presentationMode
                ),
            )
        )
    }

    private fun handleCardSwiped(
        state: DspreadData,
        action: DspreadActions.CardPresented
    ): StateMachineResult<DspreadData> {
        // Every later step uses the merged map, so data from earlier reader events is kept
        // alongside the new data.
        val tradeData = SensitiveMap.combine(state.tradeData, action.tradeData)

        // If there is no masked PAN, the swipe stops at TRADE_RESULT and keeps the merged data.
        // Only a SwipeDataMissingMaskedPAN error is emitted, with no CardPresented action.
        val maskedPan = OnoDspreadUtils.getMaskedPan(tradeData)
            ?: return StateMachineResult(
                state = state.copy(
                    transactionStep = TransactionStep.TRADE_RESULT,
                    presentationMode = PresentationMode.SWIPE,
                    tradeData = tradeData,
                ),
                action = listOf(
                    TransactionActions.TransactionErrorOccurred(
                        terminalManufacturer = Manufacturer.DSPREAD,
                        errorDetails = TerminalError.SwipeDataMissingMaskedPAN(
                            Messages.Error.QPOS_TRADE_DATA_HAS_NULL_MASKED_PAN,
                            null,
                        ),
                    ),
                )
            )

        // The result depends on both the merged trade data and the stored cardPresentationMode. A
        // null result means no PIN step; any other value is passed on with the PIN request.
        val pinEnforcedBy = OnoDspreadUtils.getPinEnforcer(
            tradeResult = tradeData,
            cardPromptMode = state.cardPresentationMode,
        )

        return if (pinEnforcedBy == null) {
            // The processing message's timeoutDelay is twice the default, so a defaultDelayTimeout
            // of 3000 gives 6000.
            StateMachineResult(
                state = state.copy(
                    transactionStep = TransactionStep.TRADE_RESULT,
                    presentationMode = PresentationMode.SWIPE,
                    tradeData = tradeData,
                ),
                action = listOf(
                    TransactionActions.CardPresented(
                        presentationMode = PresentationMode.SWIPE,
                    ),
                    TransactionActions.AuthorizationData(
                        null,
                        tradeData = tradeData,
                        maskedPan = maskedPan,
                    ),
                    DspreadCommands.ShowMessage(
                        Messages.Terminal.TERMINAL_PROCESSING,
                        null,
                        maximumMessageTimeout = state.maximumMessageTimeout,
                        timeoutDelay = state.defaultDelayTimeout * 2,
                    )
                )
            )
        } else {
            // Setting ENTER_PIN here also changes how a later tap is handled. SwipeRequestPin is a
            // DspreadActions value rather than a command, so it is fed back into this state
            // machine.
            StateMachineResult(
                state = state.copy(
                    transactionStep = TransactionStep.ENTER_PIN,
                    presentationMode = PresentationMode.SWIPE,
                    tradeData = tradeData,
                ),
                action = listOf(
                    TransactionActions.AwaitingPinEntry(
                        false,
                        null,
                    ),
                    DspreadActions.SwipeRequestPin(
                        tradeData = tradeData,
                        maskedPan = maskedPan,
                        pinEnforcedBy = pinEnforcedBy,
                    ),
                ),
            )
        }
    }

    private fun handleFallbackRequest(
        state: DspreadData,
        action: DspreadActions.CardPresented
    ): StateMachineResult<DspreadData> {
        // The merge matches the swipe path, but a null masked PAN is passed into AuthorizationData
        // as it is, with no error raised.
        val tradeData = SensitiveMap.combine(state.tradeData, action.tradeData)

        // There is no PIN branch here: the flow always moves to TRADE_RESULT and sends
        // authorization data together with the processing message.
        return StateMachineResult(
            state = state.copy(
                transactionStep = TransactionStep.TRADE_RESULT,
                presentationMode = action.presentationMode,
                tradeData = tradeData,
            ),
            action = listOf(
                TransactionActions.CardPresented(
                    presentationMode = action.presentationMode,
                ),
                TransactionActions.AuthorizationData(
                    null,
                    tradeData = tradeData,
                    maskedPan = OnoDspreadUtils.getMaskedPan(tradeData),
                ),
                DspreadCommands.ShowMessage(
                    Messages.Terminal.TERMINAL_PROCESSING,
                    null,
                    maximumMessageTimeout = state.maximumMessageTimeout,
                    timeoutDelay = state.defaultDelayTimeout * 2,
                )
            )
        )
    }
}
