/*
 * Turns a failed refund request into a lookup of the last response for the same client transaction
 * id, so the refund outcome is queried rather than reported as failed.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody
import com.melvavik.ono.common.modules.ono.OnoActions

internal class RefundFailureHandler(
    private val service: OnoApiService,
    private val chargeTransactionBody: OnoChargeTransactionBody,
    private val includeReceiptInfo: Boolean
) : Function1<ApiError, Unit> {
    /**
     * When the error map holds a transactionId, it is passed along; a null map or a missing key
     * gives null.
     */
    override fun invoke(error: ApiError) =
      service.dispatch(
        OnoActions.GetLastResponseByClientId(
          chargeTransactionBody.clientTransactionId,
          errorDetails = service.getErrorDetails(error),
          includeReceiptInfo = includeReceiptInfo,
          maybeOnoTransactionId = error.errorMap?.get("transactionId")
        )
      )
}
