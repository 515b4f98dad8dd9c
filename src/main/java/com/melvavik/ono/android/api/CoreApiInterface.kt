/*
 * Declares the Retrofit endpoints of the Client API. They cover linking the device, analytics
 * events, transaction outcome reports, log upload, the user session, RKI success and fetching an
 * ONO token. Each method yields a Call that the caller must execute or enqueue, and bodies go
 * through the converter of the Retrofit that created the implementation. Failure and approval
 * reports each come in pairs with identical parameters, one under the client v2 path and one under
 * the integration v1 path.
 */
package com.melvavik.ono.android.api

import com.google.gson.JsonElement
import com.melvavik.ono.android.api.responses.ApiCoreSessionResponseDTO
import com.melvavik.ono.android.api.responses.ApiOnoAuthenticationResponseDTO
import com.melvavik.ono.android.api.responses.ApiResponseDTO
import com.melvavik.ono.common.api.bodies.TrackingEventBody

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Client API.
 * This interface will take care of all HTTP calls to the Client API.
 */
interface CoreApiInterface {

    /**
     * The leading slash makes Retrofit resolve the path from the host root, so any path in the
     * base URL is dropped. The map, whatever it holds, is sent as a JSON object.
     */
    @POST("/api/client/v2/hardwareDevices/")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun linkThisDeviceWithBusiness(@Body emptyMap: Map<String, String>): Call<ApiResponseDTO>

    @POST("/api/client/v2/readers/connectedToReader/")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun linkThisDeviceWithTerminal(@Body emptyMap: Map<String, String>): Call<ApiResponseDTO>

    /**
     * The tracking body is converted to JSON by the Retrofit's converter, matching the declared
     * Content-Type.
     */
    @POST("/api/common/v2/tracking/event/")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun submitAnalyticsEvent (@Body body: TrackingEventBody): Call<ApiResponseDTO>

    // Debug info is posted as raw JSON.
    @POST("/api/client/v2/transactions/{transactionUUID}/failure")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun postTransactionFailureClientApi(
        @Header("X-Correlation-ID") correlationId: String,
        @Path("transactionUUID") transactionUUID: String,
        @Body debugInfo: JsonElement?
    ): Call<ApiResponseDTO>

    /**
     * Same request as postTransactionFailureClientApi, under the integration path; callers choose
     * one of the pair. A null debugInfo is still handed to the converter.
     */
    @POST("/api/integration/v1/transactions/{transactionUUID}/failure")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun postTransactionFailureIntegrationApi(
        @Header("X-Correlation-ID") correlationId: String,
        @Path("transactionUUID") transactionUUID: String,
        @Body debugInfo: JsonElement?
    ): Call<ApiResponseDTO>

    /**
     * Approval reports mirror the failure pair, with the transaction UUID in the path and the
     * correlation id as a header.
     */
    @POST("/api/client/v2/transactions/{transactionUUID}/approved")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun postTransactionApprovedClientApi(
        @Header("X-Correlation-ID") correlationId: String,
        @Path("transactionUUID") transactionUUID: String,
        @Body debugInfo: JsonElement?
    ): Call<ApiResponseDTO>

    @POST("/api/integration/v1/transactions/{transactionUUID}/approved")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun postTransactionApprovedIntegrationApi(
        @Header("X-Correlation-ID") correlationId: String,
        @Path("transactionUUID") transactionUUID: String,
        @Body debugInfo: JsonElement?
    ): Call<ApiResponseDTO>

    /**
     * No Content-Type header is set here because Retrofit writes the multipart boundary type
     * itself.
     */
    @Multipart
    @POST ("/api/client/v2/logs/")
    /**
     * A null query argument is left out of the URL by Retrofit, so deviceIdentifier, the dates and
     * append are optional. The part name contains quotes, so the resulting Content-Disposition
     * reads name="compressedLog"; filename="logfile.snappy", which gives the part a file name.
     */
    fun uploadLogFile(
        @Header("X-Correlation-ID") correlationId: String,
        @Query("sourceUUID") sourceUUID: String,
        @Query("logType") logType: String,
        @Query("deviceIdentifier") deviceIdentifier: String?,
        @Query("isStructured") isStructured: String,
        @Query("canFetchDetailed") canFetchDetailed: String,
        @Query("startDate") startDate: String?,
        @Query("endDate") endDate: String?,
        @Query("append") append: Boolean?,
        @Query("metadata") jsonMetadata: String,
        @Part("compressedLog\"; filename=\"logfile.snappy") snappyCompressedLogFile: RequestBody
    ):Call<ApiResponseDTO>

    @GET("/api/client/v1/user/session")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun fetchUserSession():Call<ApiCoreSessionResponseDTO>

    /**
     * The map's entries are sent as the fields of a JSON object.
     */
    @POST("/api/client/v2/terminal/rkiSuccess")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun rkiSuccess(@Body body: Map<String, String>): Call<ApiResponseDTO>

    /**
     * The response is parsed into ApiOnoAuthenticationResponseDTO, unlike most calls here, which
     * use ApiResponseDTO.
     */
    @POST("/api/client/v2/ono/transactionToken")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun fetchOnoAuthenticationToken(@Body emptyMap: Map<String, String>): Call<ApiOnoAuthenticationResponseDTO>

}
