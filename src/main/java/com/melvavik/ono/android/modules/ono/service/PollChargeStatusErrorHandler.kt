/*
 * Reports a failed charge-status poll as PollTransactionFailed. The action carries the raw error
 * code, the error details resolved by the service, the switch transaction id and the receipt flag.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.modules.qr.QRTransactionActions

internal class PollChargeStatusErrorHandler(
    private val service: OnoApiService,
    private val switchTransactionId: String,
    private val includeReceiptInfo: Boolean
) : (ApiError) -> Unit {
    override fun invoke(error: ApiError) {
        service.dispatch(
            QRTransactionActions.PollTransactionFailed(
                error.code,
                service.getErrorDetails(error),
                switchTransactionId,
                includeReceiptInfo
            )
        )
    }
}
