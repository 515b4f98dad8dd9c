/*
 * Retries the lookup of a transaction's last response by its client id. It arms a timeout timer
 * first and then issues the request, and each of the three outcomes (timeout, success, failure) is
 * handed to its own handler that reports back through the service.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.OnoSDK

/** Implementation of [OnoApiService.retryTransactionAuthorization] */
internal class RetryTransactionAuthorizationCall(
    private val timeoutSeconds: Int,
    private val clientTransactionId: String,
    private val includeReceiptInfo: Boolean,
    private val service: OnoApiService,
    private val attempt: Int
) : (OnoApiInterface) -> Unit {

    override fun invoke(api: OnoApiInterface) {
        // The seconds are turned into milliseconds, so 30 becomes 30000L. Multiplying by the Long
        // literal keeps the product in Long arithmetic.
        OnoSDK.timerFactory().startTimer(
            timeoutSeconds * 1000L,
            RetryLookupTimeoutHandler(service, clientTransactionId, includeReceiptInfo, attempt)
        )

        api.getLastTransactionResponseByClientTransactionId(
            clientTransactionId, clientTransactionId, includeReceiptInfo
        ).call(
            RetryAuthorizationSuccessHandler(service, clientTransactionId, attempt, includeReceiptInfo),
            RetryAuthorizationFailureHandler(service, clientTransactionId, attempt),
            listOf("transactionId")
        )
    }

}
