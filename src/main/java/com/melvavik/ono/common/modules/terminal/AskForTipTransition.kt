/*
 * Decides how the terminal handles a tip request. It maps the current Terminal to a
 * StateMachineResult that pairs the next TerminalStateData with follow-up actions and commands. A
 * terminal that is busy, or whose info demands a forced upgrade check, is refused and the state
 * data is left as is. Otherwise the currency and then the amount are checked, and only a request
 * that passes both begins the AWAITING_TIP timeline task and issues RequestTipAmount.
 */
package com.melvavik.ono.common.modules.terminal

import com.melvavik.ono.common.modules.terminal.enums.TerminalState
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.modules.timing.models.ActivityEvent
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages

internal class AskForTipTransition(
    private val stateData: TerminalStateData,
    private val action: TerminalActions.AskForTip
) : Function1<Terminal, StateMachineResult<TerminalStateData>> {
    override fun invoke(currentTerminal: Terminal): StateMachineResult<TerminalStateData> {
        // terminalInfo is nullable, so comparing with true treats a missing info object as no
        // forced upgrade check; either condition alone is enough to refuse.
        return if (currentTerminal.isBusy || currentTerminal.terminalInfo?.forceUpgradeCheck == true) {
            val errorMessage = "Unable to perform a transaction, the terminal is busy with: ${currentTerminal.statusMessage}"
            // A refusal raises three entries carrying the same message: a red TIP_REQUEST_FAILED
            // timeline event, a TerminalBusyError action and a TipEntryFailed command.
            StateMachineResult(
                stateData, listOf(
                    ActivityTimelineActions.EventOccurred(ActivityEvent(ActivityEventName.TIP_REQUEST_FAILED, errorMessage, "red")),
                    TerminalActions.TerminalBusyError(errorMessage),
                    TerminalCommands.TipEntryFailed(errorMessage)
                )
            )
        } else {
            val onoCurrency = OnoCurrency.valueOrNull(action.currency)
            // Branches are tried from top to bottom, so a request with both an unknown currency
            // and an amount of 0 reports only the currency error.
            val nextActions = when {
                onoCurrency == null -> {
                    val unprocessableCurrencyErrorMessage = Messages.Error.invalidCurrencyProvided(action.currency).translated()
                    listOf(
                        ActivityTimelineActions.EventOccurred(ActivityEvent(ActivityEventName.TIP_REQUEST_FAILED, unprocessableCurrencyErrorMessage, "red")),
                        TerminalActions.TipRequestFailed(unprocessableCurrencyErrorMessage)
                    )
                }
                // Amounts are in cents: 0 or -100 fail here, while 1 (one cent) goes on to the tip
                // request.
                action.transactionAmountInCents <= 0 -> {
                    val errorMessage = "Attempt to start transaction with amount less or equal to zero is not allowed"
                    listOf(
                        ActivityTimelineActions.EventOccurred(ActivityEvent(ActivityEventName.TIP_REQUEST_FAILED, errorMessage, "red")),
                        TerminalActions.TipRequestFailed(errorMessage)
                    )
                }
                else -> {
                    listOf(
                        ActivityTimelineActions.TaskBegan(ActivityTaskName.AWAITING_TIP),
                        TerminalCommands.RequestTipAmount(action.transactionAmountInCents, onoCurrency, currentTerminal)
                    )
                }
            }

            // The copy is built from stateData.currentTerminal, so a null terminal stays null;
            // BUSY_TIP_ENTRY and REQUESTING_TIP are written whichever branch of the when above was
            // taken.
            StateMachineResult(
                stateData.copy(
                    currentTerminal = stateData.currentTerminal?.copy(
                        state = TerminalState.BUSY_TIP_ENTRY,
                        statusMessage = Messages.Internal.REQUESTING_TIP
                    )
                ),
                nextActions
            )
        }
    }
}
