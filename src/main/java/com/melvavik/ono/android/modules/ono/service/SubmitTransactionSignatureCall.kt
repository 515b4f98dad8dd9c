/*
 * Uploads a transaction's signature. It first starts a timer that dispatches
 * SignatureSubmissionTimeoutReached when it expires, then posts the signature, and
 * SignatureSubmitSuccess or SignatureSubmitFailure reports the outcome.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.api.bodies.OnoSignatureBody

/** Implementation of [OnoApiService.submitTransactionSignature] */
internal class SubmitTransactionSignatureCall(
    private val timeoutSeconds: Int,
    private val signatureBody: OnoSignatureBody,
    private val transactionId: String,
    private val service: OnoApiService
) : (OnoApiInterface) -> Unit {
    override fun invoke(api: OnoApiInterface) {

        // The timer starts before the request is sent. For example, 60 seconds becomes 60000L,
        // computed as a Long.
        OnoSDK.timerFactory().startTimer(
            timeoutSeconds * 1000L,
            SignatureTimeoutHandler(service, transactionId, signatureBody)
        )

        // The client id is taken from the signature body, while the transaction id comes from the
        // constructor.
        api.chargeSignature(signatureBody.clientTransactionId, transactionId, signatureBody).call(
            SignatureSubmitSuccess(service, transactionId),
            SignatureSubmitFailure(service, transactionId, signatureBody)
        )
    }
}
