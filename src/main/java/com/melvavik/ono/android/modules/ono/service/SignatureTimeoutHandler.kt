package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.common.api.bodies.OnoSignatureBody
import com.melvavik.ono.common.modules.ono.OnoActions

/** Signature submit timeout for [OnoApiService.submitTransactionSignature] */
internal class SignatureTimeoutHandler(
    private val service: OnoApiService,
    private val transactionId: String,
    private val signatureBody: OnoSignatureBody
) : () -> Unit {
    /**
     * The timer expired, dispatch an action indicating that the signature submission
     * timed out.
     */
    override fun invoke() {
        // The signature body goes with the action, so the action holds the submitted data and not
        // just the transaction id.
        service.dispatch(OnoActions.SignatureSubmissionTimeoutReached(transactionId, signatureBody))
    }
}
