/*
 * Uses dispatchOnMain to pass a NullApiInterfaceHandler, which reports a missing API interface
 * through onError.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.common.dispatchOnMain
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails

internal class LookupByClientIdDispatch(
    private val onError: (ErrorDetails) -> Unit,
    private val service: OnoApiService
) : () -> Unit {
    override fun invoke() {
        dispatchOnMain(NullApiInterfaceHandler(onError, service))
    }
}
