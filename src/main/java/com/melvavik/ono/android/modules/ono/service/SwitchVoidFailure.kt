/*
 * Reports a failed void sent through the switch-id endpoint by dispatching BackgroundVoidResult
 * with the transaction, attempt, error code and error details. This is the same action shape that
 * ClientVoidFailure produces.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.transaction.models.Transaction

internal class SwitchVoidFailure(
    private val service: OnoApiService,
    private val transaction: Transaction,
    private val attempt: Int
) : (ApiError) -> Unit {

    override fun invoke(error: ApiError) {
        service.dispatch(
            OnoActions.BackgroundVoidResult(
                transaction,
                attempt,
                error.code,
                service.getErrorDetails(error)
            )
        )
    }
}
