/*
 * Closes a successful key injection by returning the terminal to CONNECTED, while an UPDATING
 * terminal stays UPDATING. It ends the TERMINAL_RKI_START_KEY_INJECTION task opened by
 * ProcessRkiServerResponseTransition. It also reports success to analytics and through
 * RkiSuccessful, updates the connecting message, and asks for the current bill-id log to be
 * uploaded at INFO level.
 */
package com.melvavik.ono.common.modules.terminal

import com.melvavik.ono.common.logging.LogLevel
import com.melvavik.ono.common.modules.logging.LoggingCommands
import com.melvavik.ono.common.modules.segment.Events
import com.melvavik.ono.common.modules.terminal.enums.TerminalState
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages.Terminal.RKI

internal class KeyInjectionSucceededTransition(
    private val stateData: TerminalStateData
) : Function1<Terminal, StateMachineResult<TerminalStateData>> {
    override fun invoke(currentTerminal: Terminal): StateMachineResult<TerminalStateData> {
        // No guard is applied, so any state other than UPDATING is replaced by CONNECTED; for
        // example, the BUSY set by InitializeRemoteKeyInjectionTransition becomes CONNECTED.
        return StateMachineResult(
            stateData.copy(
                currentTerminal = currentTerminal.copy(
                    state = if (currentTerminal.state == TerminalState.UPDATING) TerminalState.UPDATING else TerminalState.CONNECTED
                )
            ), listOf(
                ActivityTimelineActions.TaskEnded(ActivityTaskName.TERMINAL_RKI_START_KEY_INJECTION),
                TerminalStateMachine.segmentCommand(Events.TERMINAL_RKI_KEY_INJECTION_SUCCESSFUL, stateData.currentTerminal),
                TerminalCommands.RkiSuccessful(currentTerminal),
                TerminalActions.ConnectingMessageUpdated(RKI.KEY_INJECTION_SUCCESSFUL),
                LoggingCommands.UploadCurrentBillIdLog(LogLevel.INFO)
            )
        )
    }
}
