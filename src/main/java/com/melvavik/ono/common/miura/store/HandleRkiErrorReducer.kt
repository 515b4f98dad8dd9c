/*
 * Reacts to a remote key injection error by showing the key injection failure text on the terminal
 * and restarting terminal status checks.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.store.StateMachineResult

internal class HandleRkiErrorReducer(
    private val state: MiuraData,
) : (Terminal) -> StateMachineResult<MiuraData> {

    override fun invoke(terminal: Terminal): StateMachineResult<MiuraData> {
        // State is left untouched. The restart action follows the display command in the list, the
        // same order IdleTerminalReducer uses.
        return StateMachineResult(
            state,
            listOf(
                MiuraCommands.DisplayText(
                    miuraDisplayText = OnoMiuraText.RKI_KEY_INJECTION_FAILED,
                ),
                MiuraActions.RestartTerminalStatusChecks(),
            ),
        )
    }
}
