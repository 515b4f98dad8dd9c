/*
 * Binds a client action to one fixed MpiClient, turning it into a no-argument function that
 * applies the action to that client when invoked.
 */
package com.melvavik.ono.android.miura.service

import com.miurasystems.miuralibrary.MpiClient

internal class AsyncWithMpiClientAction(
    private val mpiClientFunction: (MpiClient) -> Unit,
    private val finalMpiClient: MpiClient
) : () -> Unit {
    override fun invoke() {
        runWithClient()
    }

    private fun runWithClient() {
        mpiClientFunction.invoke(finalMpiClient)
    }
}
