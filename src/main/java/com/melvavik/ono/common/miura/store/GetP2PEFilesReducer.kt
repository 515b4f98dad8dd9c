/*
 * Requests the terminal's P2PE files during remote key injection, first showing a progress text,
 * and leaves the state as it is.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.store.StateMachineResult

internal class GetP2PEFilesReducer(private val state: MiuraData) : (Terminal) -> StateMachineResult<MiuraData> {

    override fun invoke(terminal: Terminal): StateMachineResult<MiuraData> {
        // The RKI progress text is listed ahead of the GetP2PEFiles command. The same state object
        // is returned.
        return StateMachineResult(
            state,
            listOf(
                MiuraCommands.DisplayText(
                    miuraDisplayText = OnoMiuraText.RKI_GET_P2PE_FILES,
                ),
                MiuraCommands.GetP2PEFiles(),
            ),
        )
    }
}
