/*
 * Declares Retrofit calls for transaction receipts: sending a receipt for a transaction id,
 * fetching receipt info by uuid, and fetching a printable HTML receipt. Each method returns an
 * unexecuted Call, so the caller chooses whether to execute or enqueue it.
 */
package com.melvavik.shared.data_api.transaction

import com.melvavik.shared.data.api.receipt.SendReceiptRequest
import com.melvavik.shared.data.api.transaction.CoreTransactionLookupResult
import com.melvavik.shared.data.api.transaction.HtmlReceiptResponse
import com.melvavik.shared.data.api.transaction.SendReceiptResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface TransactionApiService {

    @POST("/api/client/v1/transactions/{id}/sendReceipt")
    fun sendReceipt(@Body request: SendReceiptRequest, @Path("id") transactionId: String): Call<SendReceiptResponse>

    @GET("/api/client/v2/transactions/{uuid}/receiptInfo")
    fun fetchReceipt(@Path("uuid") uuid: String): Call<CoreTransactionLookupResult>

    /**
     * The printable=true query is fixed in the path template, so it is sent on every request.
     */
    @GET("/api/common/v1/receipts/{uuid}/?printable=true")
    fun fetchReceiptHtml(@Path("uuid") uuid: String): Call<HtmlReceiptResponse>

}
