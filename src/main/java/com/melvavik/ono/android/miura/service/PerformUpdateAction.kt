package com.melvavik.ono.android.miura.service

import com.miurasystems.miuralibrary.MpiClient
import com.miurasystems.miuralibrary.enums.InterfaceType
import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate

/**
 * Shows the update-complete text and then reports the update as finished.
 */
internal class PerformUpdateAction(
    private val mpiClient: MpiClient,
    private val service: MiuraSDKService,
    private val availableUpdate: AvailableUpdate
) : () -> Unit {
    override fun invoke() {
        finishUpdate()
    }

    private fun finishUpdate() {
        mpiClient.displayText(
            InterfaceType.MPI,
            OnoMiuraText.UPDATE_COMPLETE.toCenteredText(),
            true,
            true,
            true
        )

        // Reported as successful with no error, whatever displayText returned.
        service.listener.onUpdateFinished(availableUpdate, true, null)
    }

}
