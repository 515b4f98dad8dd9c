/*
 * Turns a failed rejection into a QR rejection-failed action keyed by the server transaction id
 * rather than the client one, together with the error code and the details the service derives.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.modules.qr.QRTransactionActions

internal class RejectTransactionFailureHandler(
    private val service: OnoApiService,
    private val rejectionFinalizationBody: OnoFinalizationBody
) : Function1<ApiError, Unit> {
    override fun invoke(error: ApiError) =
      service.dispatch(
        QRTransactionActions.TransactionRejectionFailed(
          error.code,
          service.getErrorDetails(error),
          rejectionFinalizationBody.transactionId
        )
      )
}
