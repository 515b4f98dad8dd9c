/*
 * Ignores its string argument and reports an aborted transaction to the service listener.
 */
package com.melvavik.ono.android.miura.service

internal class AbortTransactionCallback1(
    private val service: MiuraSDKService
) : (String) -> Unit {
    override fun invoke(it: String) {
        service.listener.onAbortTransaction()
    }

}
