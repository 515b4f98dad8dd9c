/*
 * Turns a successful refund reply into a RefundResponse action, dispatched through the service
 * with the converted transaction result, the receipt flag and the HTTP code.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiTransactionResponseDTO
import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody
import com.melvavik.ono.common.modules.ono.OnoActions

internal class RefundSuccessHandler(
    private val service: OnoApiService,
    private val chargeTransactionBody: OnoChargeTransactionBody,
    private val includeReceiptInfo: Boolean
) : Function2<Int, ApiTransactionResponseDTO, Unit> {
    /**
     * The result is built from the client id and the fixed status "approved", and a literal 0
     * fills the second argument.
     */
    override fun invoke(code: Int, data: ApiTransactionResponseDTO) =
      service.dispatch(
        OnoActions.RefundResponse(
          data.toOnoTransactionResult(
            chargeTransactionBody.clientTransactionId,
            "approved"
          ),
          0,
          includeReceiptInfo,
          code
        )
      )
}
