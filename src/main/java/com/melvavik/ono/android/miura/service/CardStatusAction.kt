/*
 * Asks the reader to report card status on the MPI interface using the given flag, then registers
 * the service's cardStatusChanged handler on the client's CardStatusChanged event.
 */
package com.melvavik.ono.android.miura.service

import com.miurasystems.miuralibrary.MpiClient
import com.miurasystems.miuralibrary.enums.InterfaceType

internal class CardStatusAction(
    private val status: Boolean,
    private val service: MiuraSDKService
) : (MpiClient) -> Unit {
    override fun invoke(mpiClient: MpiClient) {
        mpiClient.cardStatus(InterfaceType.MPI, status, false, true, true, true)
        mpiClient.mpiEvents.CardStatusChanged.register(service.cardStatusChanged)
    }

}
