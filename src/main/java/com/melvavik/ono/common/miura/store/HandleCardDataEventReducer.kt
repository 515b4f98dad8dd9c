package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.OnoMiuraStatusMessages
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionStep
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.store.StateMachineResult

/**
 * Routes a CardData event by the current step: a repeated ICC event is ignored, otherwise the card
 * data is stored and a follow-up action is chosen.
 */
internal class HandleCardDataEventReducer(
    private val action: MiuraActions.CardData,
    private val state: MiuraData,
) : (MiuraStateMachine.TransactionData) -> StateMachineResult<MiuraData> {

    /**
     * Branch order matters: the duplicate check runs first, so a second ICC event is ignored even
     * during ENABLE_CARD_DATA_EVENTS or a card-accepting step.
     */
    override fun invoke(transactionData: MiuraStateMachine.TransactionData):
        StateMachineResult<MiuraData> =
        if (transactionData.cardData?.isIccCardData == true && action.onoMiuraCardData.isIccCardData == true) { // ICC card data already stored, so this event is a duplicate.
            MiuraStateMachine.ignoredAction(state, action, "this is a duplicate CardData event")
        } else if (transactionData.transactionStep == OnoMiuraTransactionStep.ENABLE_CARD_DATA_EVENTS) { // Card data events were just enabled: store the card data and report that.
            StateMachineResult(
                state.copy(
                    transactionData = transactionData.copy(
                        cardData = action.onoMiuraCardData,
                    ),
                ),
                listOf(
                    MiuraActions.CardDataEventsEnabled(),
                ),
            )
        } else if (OnoMiuraTransactionStep.cardPresentationAcceptingSteps.contains(transactionData.transactionStep)) { // If we're at a step that's accepting card data, save the card data and proceed.
            StateMachineResult(
                state.copy(
                    transactionData = transactionData.copy(
                        cardData = action.onoMiuraCardData,
                    ),
                ),
                listOf(
                    MiuraActions.ProcessTransactionCardData(),
                ),
            )
        } else {
            // Any other step leaves state unchanged, with a message built from that step.
            MiuraStateMachine.ignoredAction(state, action, OnoMiuraStatusMessages.stepNotAcceptingCardData(transactionData.transactionStep))
        }
}
