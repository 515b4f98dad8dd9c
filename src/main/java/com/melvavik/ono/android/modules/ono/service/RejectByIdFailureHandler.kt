/*
 * Reports a failed rejection by client id as a QR transaction action carrying the error code, the
 * service's error details and the client transaction id, so the failure can be matched to its
 * request.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody
import com.melvavik.ono.common.modules.qr.QRTransactionActions

internal class RejectByIdFailureHandler(
    private val service: OnoApiService,
    private val rejectionBody: OnoRejectByClientIdBody
) : Function1<ApiError, Unit> {
    override fun invoke(error: ApiError) =
        service.dispatch(
            QRTransactionActions.TransactionRejectionByIdFailed(
                error.code,
                service.getErrorDetails(error),
                rejectionBody.clientTransactionId
            )
        )
}
