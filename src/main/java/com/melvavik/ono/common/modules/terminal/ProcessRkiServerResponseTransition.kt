/*
 * Handles the RKI server's reply and starts injecting keys into the terminal, returning the state
 * data unchanged in every branch. A disconnected terminal, or one whose serial number differs from
 * the terminal named in the action, ends in an RkiFailed action. Otherwise the
 * TERMINAL_RKI_SERVER_REQUEST task is closed and TERMINAL_RKI_START_KEY_INJECTION is opened for
 * KeyInjectionSucceededTransition to close. ProcessRkiServerResponse then carries
 * action.rkiResponseData to action.terminal.
 */
package com.melvavik.ono.common.modules.terminal

import com.melvavik.ono.common.models.unaryMinus
import com.melvavik.ono.common.modules.segment.Events
import com.melvavik.ono.common.modules.terminal.enums.TerminalState
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.modules.transaction.models.RKIError
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages.Terminal.RKI

internal class ProcessRkiServerResponseTransition(
    private val stateData: TerminalStateData,
    private val action: TerminalActions.RkiServerResponse
) : Function1<Terminal, StateMachineResult<TerminalStateData>> {
    override fun invoke(currentTerminal: Terminal): StateMachineResult<TerminalStateData> {
        return when {
            // Disconnection is checked first, so a disconnected terminal with a different serial
            // number still reports TerminalDisconnected.
            currentTerminal.state == TerminalState.DISCONNECTED -> StateMachineResult(
                stateData,
                listOf(TerminalActions.RkiFailed(RKIError.TerminalDisconnected()))
            )

            // Comparing serial numbers keeps the response from being applied to a terminal other
            // than the one carried in the action.
            currentTerminal.serialNumber != action.terminal.serialNumber -> {
                val errorMessage = RKI.CONNECTED_DIFFERENT_TERMINAL(action.terminal, stateData.currentTerminal)

                StateMachineResult(
                    stateData, listOf(
                        TerminalActions.RkiFailed(RKIError.DifferentTerminalExpected(-errorMessage))
                    )
                )
            }

            else -> StateMachineResult(
                stateData, listOf(
                    ActivityTimelineActions.TaskEnded(ActivityTaskName.TERMINAL_RKI_SERVER_REQUEST),
                    ActivityTimelineActions.TaskBegan(ActivityTaskName.TERMINAL_RKI_START_KEY_INJECTION),
                    TerminalStateMachine.segmentCommand(Events.TERMINAL_RKI_START_KEY_INJECTION, action.terminal),
                    TerminalCommands.ProcessRkiServerResponse(action.terminal, action.rkiResponseData),
                    TerminalActions.ConnectingMessageUpdated(RKI.INJECTING_KEYS)
                )
            )
        }
    }
}
