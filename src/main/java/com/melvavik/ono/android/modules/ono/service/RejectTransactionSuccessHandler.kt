/*
 * Once a rejection succeeds, dispatches a QR transaction-rejected action with the HTTP code and
 * the server transaction id; the response body is ignored, so listeners get only the code and the
 * original body's id.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiResponseDTO
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.modules.qr.QRTransactionActions

internal class RejectTransactionSuccessHandler(
    private val service: OnoApiService,
    private val rejectionFinalizationBody: OnoFinalizationBody
) : Function2<Int, ApiResponseDTO, Unit> {
    override fun invoke(code: Int, response: ApiResponseDTO) =
      service.dispatch(
        QRTransactionActions.TransactionRejected(
          code,
          rejectionFinalizationBody.transactionId
        )
      )
}
