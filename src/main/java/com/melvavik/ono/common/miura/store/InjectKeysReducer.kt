/*
 * Takes the RKI server response and passes its key data to the terminal for injection, after a
 * processing message. The state is unchanged.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.TerminalCommands
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.store.StateMachineResult

internal class InjectKeysReducer(
    private val state: MiuraData,
    private val action: TerminalCommands.ProcessRkiServerResponse,
) : (Terminal) -> StateMachineResult<MiuraData> {

    override fun invoke(terminal: Terminal):
        StateMachineResult<MiuraData> {
        // rkiResponseData is forwarded to InjectKeys as is, with no checks in this reducer. The
        // processing text comes before it in the list.
        return StateMachineResult(
            state,
            listOf(
                MiuraCommands.DisplayText(
                    miuraDisplayText = OnoMiuraText.RKI_PROCESSING_INJECTING_KEYS,
                ),
                MiuraCommands.InjectKeys(keysData = action.rkiResponseData),
            ),
        )
    }
}
