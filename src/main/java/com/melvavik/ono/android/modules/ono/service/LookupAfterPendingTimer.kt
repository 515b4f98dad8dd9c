/*
 * Schedules a delayed post-pending lookup. Given an API interface, it starts a timer whose task is
 * a LookupAfterPendingCall.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.common.OnoSDK

internal class LookupAfterPendingTimer(
    private val attempt: Int,
    private val clientTransactionId: String,
    private val includeReceiptInfo: Boolean,
    private val service: OnoApiService
) : (OnoApiInterface) -> Unit {
    override fun invoke(api: OnoApiInterface) {
        OnoSDK.timerFactory().startTimer(
            attempt * 1000.toLong(),
            LookupAfterPendingCall(api, clientTransactionId, includeReceiptInfo, service, attempt)
        )
    }
}
