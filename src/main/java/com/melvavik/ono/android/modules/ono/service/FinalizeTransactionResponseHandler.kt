/*
 * Reports a successful confirm or reject as a FinalizationResponse action.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiResponseDTO
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.transaction.enums.TransactionState

internal class FinalizeTransactionResponseHandler(
    private val service: OnoApiService,
    private val transactionState: TransactionState,
    private val transactionId: String
) : (Int, ApiResponseDTO) -> Unit {
    override fun invoke(code: Int, data: ApiResponseDTO) {
        // The HTTP code and body are ignored. The action carries the transaction state captured
        // when the call was built, a null second argument, and the transaction id.
        service.dispatch(OnoActions.FinalizationResponse(transactionState, null, transactionId))
    }
}
