/*
 * Implements RefundRepository. It sends the refund for the given transaction id, runs the Call
 * through fetch to get a RefundResponse, and converts that with RefundConverter into RefundInfo.
 */
package com.melvavik.shared.data_api.refund

import com.melvavik.shared.data.RefundRepository
import com.melvavik.shared.data.api.refund.RefundAuthRequest
import com.melvavik.shared.data.api.refund.RefundInfo
import com.melvavik.shared.data.api.refund.RefundResponse
import com.melvavik.shared.data.api.refund.converter.RefundConverter
import com.melvavik.shared.extensions.fetch

class RefundRepositoryImpl(
    private val refundApiService: RefundApiService
) : RefundRepository {

    override fun refundTransaction(transactionId: String, request: RefundAuthRequest): RefundInfo {
        val response: RefundResponse = refundApiService
            .refundTransaction(transactionId, request)
            .fetch()
        return RefundConverter.fromResponse(response)
    }
}
