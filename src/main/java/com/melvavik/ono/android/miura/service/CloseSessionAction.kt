/*
 * Singleton action that closes the session of the MpiClient it is given.
 */
package com.melvavik.ono.android.miura.service

import com.miurasystems.miuralibrary.MpiClient

internal object CloseSessionAction : (MpiClient) -> Unit {
    override fun invoke(mpiClient: MpiClient) {
        mpiClient.closeSession()
    }

}
