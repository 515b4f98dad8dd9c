/*
 * On a successful switch-id void, dispatches BackgroundVoidResult with the transaction, attempt
 * and status code, just as ClientVoidSuccess does. The response body is ignored.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiResponseDTO
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.transaction.models.Transaction

internal class SwitchVoidSuccess(
    private val service: OnoApiService,
    private val transaction: Transaction,
    private val attempt: Int
) : (Int, ApiResponseDTO) -> Unit {

    override fun invoke(code: Int, response: ApiResponseDTO) {
        service.dispatch(
            OnoActions.BackgroundVoidResult(transaction, attempt, code)
        )
    }

}
