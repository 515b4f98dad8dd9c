/*
 * Declares the Retrofit endpoints of the ONO API: device login, terminal update checks, charges
 * and refunds, their confirm, signature, reject and void follow-ups, lookups by transaction id,
 * and RKI requests. Retrofit leaves out a header or query whose value is null, but it throws
 * IllegalArgumentException for a null @Path value, so every path argument needs a value despite
 * its nullable type. receiptData is declared encoded, so the Boolean's text goes into the URL
 * unchanged. Reject, void and lookup are addressed either by the switch's transaction id or by
 * clientTransactionId.
 */
package com.melvavik.ono.android.api

import com.melvavik.ono.android.api.responses.ApiOnoDeviceLoginResponseDTO
import com.melvavik.ono.android.api.responses.ApiResponseDTO
import com.melvavik.ono.android.api.responses.ApiTransactionResponseDTO
import com.melvavik.ono.android.api.responses.TerminalUpdatesResponse
import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.api.bodies.OnoLoginBody
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody
import com.melvavik.ono.common.api.bodies.OnoSignatureBody
import com.melvavik.ono.common.api.bodies.TerminalUpdatesBody
import com.melvavik.ono.common.models.SensitiveMap

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * ONO API.
 * This interface will take care of all HTTP calls to the ONO API.
 */
interface  OnoApiInterface {
    /**
     * Like every method below, this returns a nullable Call of a nullable response, so Kotlin
     * callers must handle null at both levels. Response.body() is null for unsuccessful responses
     * in any case. The terminal body is converted as JSON, matching the declared Content-Type.
     */
    @POST("/v2/terminals/fetchUpdateInfo")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun fetchUpdateInfo(@Body terminal: TerminalUpdatesBody): Call<TerminalUpdatesResponse?>?

    @POST("/v2/auth/loginDevice")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun deviceLogin(@Body body: OnoLoginBody): Call<ApiOnoDeviceLoginResponseDTO?>?

    @GET("/v2/charges/{switchTransactionId}")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun getLastTransactionResponse(
        @Header("X-Correlation-ID") correlationId: String?,
        @Path("switchTransactionId") switchTransactionId: String?,
        @Query(value = "receiptData", encoded = true) includeReceiptInfo: Boolean
    ): Call<ApiTransactionResponseDTO?>?

    @GET("/v2/charges/by/clientTransactionId/{clientTransactionId}")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun getLastTransactionResponseByClientTransactionId (
        @Header("X-Correlation-ID") correlationId: String?,
        @Path("clientTransactionId") clientTransactionId: String,
        @Query(value = "receiptData", encoded = true) includeReceiptInfo: Boolean
    ): Call<ApiTransactionResponseDTO?>?

    @POST("/v2/charges/{transactionId}/confirm")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun confirmTransaction(
        @Header("X-Correlation-ID") correlationId: String?,
        @Path("transactionId") switchTransactionId: String?,
        @Body confirmationBody: OnoFinalizationBody?
    ): Call<ApiResponseDTO?>?

    @POST("/v2/charges")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun postChargeTransaction(
        @Header("X-Correlation-ID") correlationId: String?,
        @Body chargeTransactionBody: OnoChargeTransactionBody?,
        @Header("BIN") bin: String?,
        @Query(value = "receiptData", encoded = true) includeReceiptInfo: Boolean
    ): Call<ApiTransactionResponseDTO?>?

    @POST("/v2/refunds")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun postRefundTransaction(
        @Header("X-Correlation-ID") correlationId: String?,
        @Body chargeTransactionBody: OnoChargeTransactionBody?,
        @Header("BIN") bin: String?,
        @Query(value = "receiptData", encoded = true) includeReceiptInfo: Boolean
    ): Call<ApiTransactionResponseDTO?>?

    @POST("/v2/charges/{transactionId}/signature")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun chargeSignature(
        @Header("X-Correlation-ID") correlationId: String?,
        @Path("transactionId") switchTransactionId: String?,
        @Body onoSignatureBody: OnoSignatureBody?
    ): Call<ApiResponseDTO?>?

    @POST("/v2/charges/{transactionId}/reject")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun rejectTransaction(
        @Header("X-Correlation-ID") correlationId: String?,
        @Path("transactionId") switchTransactionId: String?,
        @Body rejectionBody: OnoFinalizationBody?
    ): Call<ApiResponseDTO?>?

    @POST("/v2/charges/{transactionId}/void")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun voidTransaction(
        @Header("X-Correlation-ID") correlationId: String?,
        @Path("transactionId") switchTransactionId: String?,
        @Body rejectionBody: OnoFinalizationBody?
    ): Call<ApiResponseDTO?>?

    @POST("/v2/charges/by/clientTransactionId/{clientTransactionId}/void")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun voidTransactionWithClientId(
        @Header("X-Correlation-ID") correlationId: String?,
        @Path("clientTransactionId") clientTransactionId: String?,
        @Body rejectWithClientIdBody: OnoRejectByClientIdBody?
    ): Call<ApiResponseDTO?>?

    @POST("/v2/charges/by/clientTransactionId/{clientTransactionId}/reject")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun rejectTransactionWithClientId(
        @Header("X-Correlation-ID") correlationId: String?,
        @Path("clientTransactionId") clientTransactionId: String?,
        @Body rejectWithClientIdBody: OnoRejectByClientIdBody?
    ): Call<ApiResponseDTO?>?

    @POST("/v2/terminals/{manufacturer}/rki")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun postRkiRequest(@Path("manufacturer") manufacturer: String?, @Body rkiData: SensitiveMap): Call<SensitiveMap?>?

}
