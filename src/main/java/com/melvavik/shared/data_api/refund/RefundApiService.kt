/*
 * Retrofit endpoint that POSTs a refund request for a single transaction.
 */
package com.melvavik.shared.data_api.refund

import com.melvavik.shared.data.api.refund.RefundAuthRequest
import com.melvavik.shared.data.api.refund.RefundResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface RefundApiService {

    /**
     * Retrofit substitutes transactionId into {id}, URL-encoding it, and sends the
     * RefundAuthRequest as the request body.
     */
    @POST("/api/integration/v1/transactions/refund/{id}")
    fun refundTransaction(
        @Path(value = "id") transactionId: String,
        @Body() body: RefundAuthRequest
    ): Call<RefundResponse>
}
