/*
 * Takes no input: when invoked, it dispatches a scheduled-lookup timeout action with the client
 * transaction id, receipt flag and attempt number it was constructed with.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.common.modules.ono.OnoActions

internal class RetryLookupTimeoutHandler(
    private val service: OnoApiService,
    private val clientTransactionId: String,
    private val includeReceiptInfo: Boolean,
    private val attempt: Int
) : Function0<Unit> {
    override fun invoke() =
        service.dispatch(
            OnoActions.ScheduledLookupTimeoutReached(
                clientTransactionId,
                includeReceiptInfo,
                attempt
            )
        )
}
