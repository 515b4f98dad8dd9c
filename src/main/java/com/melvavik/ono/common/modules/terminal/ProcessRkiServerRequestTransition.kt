/*
 * Passes the terminal's RKI request data on to the server step and leaves the state data
 * untouched. It closes the TERMINAL_RKI_GET_DATA task opened by
 * InitializeRemoteKeyInjectionTransition and opens TERMINAL_RKI_SERVER_REQUEST, which
 * ProcessRkiServerResponseTransition closes. It then issues ProcessRkiServerRequest with
 * action.rkiRequestData and updates the connecting message.
 */
package com.melvavik.ono.common.modules.terminal

import com.melvavik.ono.common.modules.segment.Events
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages.Terminal.RKI

internal class ProcessRkiServerRequestTransition(
    private val stateData: TerminalStateData,
    private val action: TerminalActions.RkiServerRequest
) : Function1<Terminal, StateMachineResult<TerminalStateData>> {
    override fun invoke(currentTerminal: Terminal): StateMachineResult<TerminalStateData> {
        // Unlike the response step, no connection or serial-number check is made here.
        return StateMachineResult(
            stateData, listOf(
                ActivityTimelineActions.TaskEnded(ActivityTaskName.TERMINAL_RKI_GET_DATA),
                ActivityTimelineActions.TaskBegan(ActivityTaskName.TERMINAL_RKI_SERVER_REQUEST),
                TerminalStateMachine.segmentCommand(Events.TERMINAL_RKI_SERVER_REQUEST, currentTerminal),
                TerminalCommands.ProcessRkiServerRequest(currentTerminal, action.rkiRequestData),
                TerminalActions.ConnectingMessageUpdated(RKI.RKI_SERVER_REQUEST)
            )
        )
    }
}
