/*
 * Opens a new transaction at the tip-question step. It replaces any existing transaction data with
 * a fresh record built from the tip request's amount and currency. It then asks the terminal to
 * enable its keypad and show the tip prompt.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionStep
import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.miura.store.MiuraStateMachine.TransactionData
import com.melvavik.ono.common.modules.terminal.TerminalCommands
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.store.StateMachineResult

internal class DoYouWantToTipReducer(
    private val state: MiuraData,
    private val action: TerminalCommands.RequestTipAmount,
) : (Terminal) -> StateMachineResult<MiuraData> {

    override fun invoke(terminal: Terminal): StateMachineResult<MiuraData> {
        // The same step value is stored in the state and passed to EnableKeypad, so the keypad is
        // enabled for exactly the step the state records.
        val transactionStep = OnoMiuraTransactionStep.DO_YOU_WANT_TO_TIP

        // TransactionData is constructed anew, so card data and abort mode from an earlier
        // transaction are dropped. cardAskingMode is fixed to TAP_INSERT_SWIPE, and
        // CardDataEventsEnabledReducer later sends it as the card presentation mode.
        return StateMachineResult(
            state.copy(
                transactionData = TransactionData(
                    transactionAmount = action.transactionAmount,
                    transactionCurrency = action.transactionCurrency,
                    transactionStep = transactionStep,
                    cardAskingMode = CardPromptMode.TAP_INSERT_SWIPE,
                ),
            ),
            listOf(
                MiuraCommands.EnableKeypad(transactionStep),
                MiuraCommands.DoYouWantToTip(
                    promptMessage = OnoMiuraText.DO_YOU_WANT_TO_TIP(
                        action.transactionAmount,
                        action.transactionCurrency,
                    ),
                ),
            ),
        )
    }
}
