/*
 * Turns a card status report from the reader into the next transaction step. If a card is present
 * and the asking mode allows insertion, an EMV-compatible card starts an EMV transaction and any
 * other card goes to fallback. If no card is present but stripe data exists, it is a swipe when
 * swiping is allowed. Disallowed inserts or swipes, and a card that is gone with no stripe data,
 * are ignored with a reason. Missing card information ends the transaction with an error.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionStep
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.miura.store.MiuraStateMachine.TransactionData
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages.Internal

/**
 * action is read only on the ignore paths, where it is passed to ignoredAction with the reason
 * text.
 */
internal class ProcessTransactionCardDataHandler(
        private val state: MiuraData,
        private val action: MiuraActions.ProcessTransactionCardData
) : (TransactionData) -> StateMachineResult<MiuraData> {

    override fun invoke(
            transactionData: TransactionData
    ): StateMachineResult<MiuraData> {

        // transactionStep becomes CARD_PRESENTED on the chip, fallback and swipe paths. The ignore paths
        // return the original state, so the step is not advanced there.
        val updatedTransactionData =
                transactionData.copy(transactionStep = OnoMiuraTransactionStep.CARD_PRESENTED)

        // Each ?.let yields null when its receiver is null, so a null cardData, a null cardStatus
        // or a null cardPresent all fall through to the ?: run branch and become a
        // TransactionInfoMissing error.
        return updatedTransactionData.cardData?.cardStatus?.let { cardStatus ->
            cardStatus.cardPresent?.let { cardPresent ->

                if (cardPresent) {
                    // A card sitting in the slot is still ignored when canInsertCard is false for
                    // the current cardAskingMode.
                    if (updatedTransactionData.cardAskingMode.canInsertCard()) {
                        if (cardStatus.emvCompatible) {
                            // The copy carries both CARD_PRESENTED and cardProvidedMode CHIP, and
                            // its amount and currency feed the EMV command.
                            updatedTransactionData.copy(
                                    cardProvidedMode = PresentationMode.CHIP
                            ).let {
                                // The order is CardPresented first with the message text, then
                                // ProcessEmvTransaction.
                                StateMachineResult(
                                        state.copy(transactionData = it),
                                        listOf(
                                                TransactionActions.CardPresented(
                                                        PresentationMode.CHIP,
                                                        "Processing payment"
                                                ),
                                                MiuraCommands.ProcessEmvTransaction(
                                                        it.transactionAmount,
                                                        it.transactionCurrency
                                                )
                                        )
                                )
                            }
                        } else {
                            // A present card that is not emvCompatible goes to performFallback
                            // with the CARD_PRESENTED data, the reason text, CHIP as the mode and
                            // null as the last argument.
                            MiuraStateMachine.performFallback(
                                    state.copy(transactionData = updatedTransactionData),
                                    "Chip read failed",
                                    PresentationMode.CHIP,
                                    null
                            )
                        }
                    } else {
                        MiuraStateMachine.ignoredAction(
                                state,
                                action,
                                Internal.chipInsertNotAllowed(updatedTransactionData.cardAskingMode)
                        )
                    }
                } else {
                    // With cardPresent false, msrDataAvailable decides between the swipe path and
                    // the ignore path.
                    if (cardStatus.msrDataAvailable) {
                        if (updatedTransactionData.cardAskingMode.canSwipeCard()) {
                            state.copy(
                                    transactionData = updatedTransactionData.copy(
                                            cardProvidedMode = PresentationMode.SWIPE
                                    )
                            ).let {
                                // Unlike the chip path, no CardPresented action is sent here. For
                                // example, cardPresent false, msrDataAvailable true and a mode
                                // where canSwipeCard is true give cardProvidedMode SWIPE and one
                                // CardSwiped command carrying the cardData tested above.
                                StateMachineResult(
                                        it,
                                        listOf(MiuraActions.CardSwiped(updatedTransactionData.cardData))
                                )
                            }
                        } else {
                            MiuraStateMachine.ignoredAction(
                                    state,
                                    action,
                                    Internal.swipeNotAllowed(updatedTransactionData.cardAskingMode)
                            )
                        }
                    } else {
                        MiuraStateMachine.ignoredAction(
                                state,
                                action,
                                "the card data was not valid for a swipe transaction. " +
                                        "this happens if the card was inserted and is being removed."
                        )
                    }
                }
            }
        } ?: run {
            // The original state is passed, so transactionStep is not set to CARD_PRESENTED on
            // this path.
            MiuraStateMachine.transactionError(
                    state,
                    TransactionErrorDetails.TransactionInfoMissing(
                            Internal.NO_CARD_DATA
                    )
            )
        }
    }
}
