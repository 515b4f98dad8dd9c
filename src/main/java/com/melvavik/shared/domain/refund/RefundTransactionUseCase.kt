/*
 * Passes the transaction id and refund request from RefundParams to the refund repository and
 * returns its RefundInfo. Nothing is validated or caught here, so errors from the repository
 * propagate out of execute.
 */
package com.melvavik.shared.domain.refund

import com.melvavik.shared.data.RefundRepository
import com.melvavik.shared.data.api.refund.RefundInfo
import com.melvavik.shared.data.params.RefundParams
import com.melvavik.shared.domain.common.UseCase

class RefundTransactionUseCase(private val repository: RefundRepository) : UseCase<RefundParams, RefundInfo>() {

    override fun execute(parameters: RefundParams): RefundInfo {
        return repository.refundTransaction(parameters.transactionId, parameters.request)
    }

}
