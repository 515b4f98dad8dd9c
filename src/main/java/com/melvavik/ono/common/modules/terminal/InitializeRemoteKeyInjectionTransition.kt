/*
 * Starts remote key injection for the current terminal as the first step of the RKI transitions in
 * this package. A busy terminal yields a failure analytics command and a TerminalBusyError, and
 * the state is unchanged. A model with RKI disabled only gets a status message and a not-supported
 * event. Any other terminal is marked busy and asked for its RKI data through GetRkiData, which
 * opens the TERMINAL_RKI_GET_DATA task that ProcessRkiServerRequestTransition later closes.
 */
package com.melvavik.ono.common.modules.terminal

import com.melvavik.ono.common.modules.segment.Events
import com.melvavik.ono.common.modules.terminal.enums.TerminalState
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages.Terminal.RKI

internal class InitializeRemoteKeyInjectionTransition(
    private val stateData: TerminalStateData
) : Function1<Terminal, StateMachineResult<TerminalStateData>> {
    override fun invoke(currentTerminal: Terminal): StateMachineResult<TerminalStateData> {
        return if (currentTerminal.isBusy) {
            val errorMessage = RKI.TERMINAL_IS_BUSY(currentTerminal)

            StateMachineResult(
                stateData,
                listOf(
                    TerminalStateMachine.segmentCommand(Events.TERMINAL_RKI_INIT_FAILED, currentTerminal, errorMessage),
                    TerminalActions.TerminalBusyError(errorMessage)
                )
            )
        } else when (currentTerminal.model.rkiDisabled) {
            // Only the status message changes here; the state is kept and no RKI command is
            // issued.
            true -> StateMachineResult(
                stateData.copy(
                    currentTerminal = currentTerminal.copy(statusMessage = RKI.RKI_DISABLED_OR_UNSUPPORTED)
                ),
                listOf(TerminalStateMachine.segmentCommand(Events.TERMINAL_RKI_NOT_SUPPORTED, currentTerminal))
            )

            false -> StateMachineResult(
                stateData.copy(
                    currentTerminal = currentTerminal.copy(
                        state = if (currentTerminal.state == TerminalState.UPDATING) TerminalState.UPDATING else TerminalState.BUSY
                    )
                ),
                listOf(
                    ActivityTimelineActions.TaskBegan(ActivityTaskName.TERMINAL_RKI_GET_DATA),
                    TerminalStateMachine.segmentCommand(Events.TERMINAL_RKI_GET_DATA, currentTerminal),
                    TerminalCommands.GetRkiData(currentTerminal),
                    TerminalActions.ConnectingMessageUpdated(RKI.RKI_INITIALIZING)
                )
            )
        }
    }
}
