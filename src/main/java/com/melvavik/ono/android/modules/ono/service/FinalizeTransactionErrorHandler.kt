/*
 * Turns a failed confirm or reject into a FinalizationFailed action on the service. It carries the
 * transaction id, the chosen FinalizeState and the original body. It also carries the error
 * details resolved by the service and the raw error code.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.transaction.enums.FinalizeState

internal class FinalizeTransactionErrorHandler(
    private val service: OnoApiService,
    private val transactionId: String,
    private val finalizeState: FinalizeState,
    private val finalizationBody: OnoFinalizationBody
) : (ApiError) -> Unit {
    override fun invoke(error: ApiError) {
        service.dispatch(
            OnoActions.FinalizationFailed(
                transactionId,
                finalizeState,
                finalizationBody,
                service.getErrorDetails(error),
                error.code
            )
        )
    }
}
