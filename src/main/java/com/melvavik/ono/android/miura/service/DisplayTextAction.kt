/*
 * Shows centered text on the reader display and reports the outcome. The same centered string goes
 * to onSuccess when displayText returns true and to onError otherwise; toCenteredText is called
 * again for each use.
 */
package com.melvavik.ono.android.miura.service

import com.miurasystems.miuralibrary.MpiClient
import com.miurasystems.miuralibrary.enums.InterfaceType
import com.melvavik.ono.common.miura.models.OnoMiuraText

internal class DisplayTextAction(
    private val miuraText: OnoMiuraText,
    private val onSuccess: (String) -> Unit,
    private val onError: (String) -> Unit
) : (MpiClient) -> Unit {
    override fun invoke(mpiClient: MpiClient) {
        if (
            mpiClient.displayText(
                InterfaceType.MPI,
                miuraText.toCenteredText(),
                true,
                true,
                true
            )
        ) {
            onSuccess(miuraText.toCenteredText())
        } else {
            onError(miuraText.toCenteredText())
        }
    }

}
