/*
 * Handles a signature request by returning the state unchanged with a single DisplayText command
 * carrying SIGN_ON_APP. The terminal argument is not read.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.miura.store.MiuraStateMachine.MiuraData
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.store.StateMachineResult

internal class SignatureRequiredHandler(
    private val state: MiuraData
) : (Terminal) -> StateMachineResult<MiuraData> {

    override fun invoke(terminal: Terminal): StateMachineResult<MiuraData> {
        return StateMachineResult(
            updatedState = state,
            commands = listOf(
                MiuraCommands.DisplayText(OnoMiuraText.SIGN_ON_APP)
            )
        )
    }
}
