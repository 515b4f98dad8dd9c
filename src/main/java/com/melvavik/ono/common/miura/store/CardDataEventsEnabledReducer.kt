/*
 * Runs once card data events are enabled. It moves the given transaction data to the card
 * presentation request step and asks the terminal to start the transaction. Unlike reducers that
 * read state.transactionData, it takes the transaction data as its argument and writes that
 * updated copy back into the state.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionStep
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.store.StateMachineResult

internal class CardDataEventsEnabledReducer(
    private val state: MiuraData,
) : (MiuraStateMachine.TransactionData) -> StateMachineResult<MiuraData> {

    override fun invoke(transactionData: MiuraStateMachine.TransactionData):
        StateMachineResult<MiuraData> {
        // startedWithCardInserted is true only when cardStatus reports it; a missing cardData or cardStatus
        // counts as not present.
        val newState: MiuraData = state.copy(
            transactionData = transactionData.copy(
                transactionStep = OnoMiuraTransactionStep.REQUEST_CARD_PRESENTATION,
                startedWithCardInserted = transactionData.cardData?.cardStatus?.cardPresent == true,
            ),
        )

        // Initialized comes before the StartTransaction command in the list. Amount, currency and
        // the card asking mode are passed through unchanged from the transaction data, so the
        // prompt mode set by DoYouWantToTipReducer reaches the terminal here.
        return StateMachineResult(
            newState,
            listOf(
                TransactionActions.Initialized(),
                MiuraCommands.StartTransaction(
                    transactionAmount = transactionData.transactionAmount,
                    transactionCurrency = transactionData.transactionCurrency,
                    cardPresentationMode = transactionData.cardAskingMode,
                ),
            ),
        )
    }
}
