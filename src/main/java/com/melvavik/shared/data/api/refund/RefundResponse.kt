/*
 * Holds a refund reply on top of BaseResponse, nesting the refunded original transaction's details
 * under data.
 */
package com.melvavik.shared.data.api.refund

import com.melvavik.shared.data.api.BaseResponse

/**
 * Response to a refund request.
 */
data class RefundResponse(
    val data: RefundData,
) : BaseResponse() {

    data class RefundData(
        val originalTransaction: OriginalTransaction,
    )

    /**
     * Amount, currency and payment method are an Int and plain strings here, unlike RefundInfo's
     * Long and enum types.
     */
    data class OriginalTransaction(
        val amount: Int,
        val clientTransactionUUID: String,
        val currency: String,
        val paymentMethod: String,
    )
}
