/*
 * Executes a Retrofit Call inside runAsync and reports the outcome through two callbacks. A
 * successful response with a body goes to onSuccess with its status code. A success with a null
 * body, an error response or a thrown exception becomes an ApiError for onFailure. The top-level
 * call function only forwards to the extension.
 */
package com.melvavik.ono.android.utils

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.runAsync
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineExceptionHandler
import retrofit2.Call

// The API interfaces declare Call<X?>?, so the receiver takes both forms; Retrofit never
// returns a null Call.
fun <ResponseType : Any> Call<out ResponseType?>?.call(
    onSuccess: (Int, ResponseType) -> Unit,
    onFailure: (apiError: ApiError) -> Unit,
    fieldsToGetFromErrorBody: List<String> = emptyList()
){
    // Reports any throwable the try block lets escape as ApiError.Error.
    val handler = CoroutineExceptionHandler { _, e: Throwable->
        onFailure(ApiError.Error(e.message?:e.localizedMessage))
    }
    runAsync(handler) {
        try {
            // A null receiver fails here and ends in the catch below as ApiError.Error.
            val result = this@call!!.execute()
            if(result.isSuccessful){
                result.body()?.let {
                    onSuccess(result.code(), it)
                }?: run {
                    onFailure(ApiError.Server(result.code(), ("the response had a NULL body" to emptyMap())))
                }
            }
            else{
                onFailure(ApiError.Server(result.code(), try {
                    //we are expecting the error response body to have this format: {"errorMessage": String,...}
                    result.errorBody()?.let {
                        // The body is read once. Anything that is not a JSON object, or a
                        // non-string value, throws and falls back to the status message. The
                        // message is taken from errorMessage, then message, then the status line.
                        // Each requested key maps to its string or null. For example,
                        // {"errorMessage":"Bad","code":"E1"} with fields [code] gives ("Bad",
                        // {code=E1}).
                        Gson().fromJson(it.string(), JsonObject::class.java)?.let {
                            (it.get("errorMessage")?.asString ?:
                                it.get("message")?.asString
                                ?:result.message()) to

                                fieldsToGetFromErrorBody.map { key ->
                                    key to (it.get(key)?.asString)
                                }.toMap()
                        }?: (result.message() to emptyMap())
                    }?: (result.message() to emptyMap())
                } catch (e: Exception) {
                    result.message() to emptyMap<String, String?>()
                }))
            }

        } catch (e: Exception) {
            val errorMessage = "${e.message?:e.localizedMessage}, cause: ${e.cause?.message}"
            // UnknownHostException and SocketTimeoutException are IOExceptions, so they must be
            // matched before the IOException branch.
            when(e){
                is UnknownHostException -> onFailure(ApiError.Connection(errorMessage))
                is SocketTimeoutException -> onFailure(ApiError.Timeout(errorMessage))
                is IOException -> onFailure(ApiError.IOError(errorMessage))
                else -> onFailure(ApiError.Error(errorMessage))
            }
        }
    }
}

/**
 * Plain form of [Call.call] for callers that pass the call as an argument; additionalParams are
 * the extra error-body fields to read.
 */
@JvmName("callPlain")
fun <ResponseType : Any> call(
    call: Call<out ResponseType?>?,
    onSuccess: (Int, ResponseType) -> Unit,
    onFailure: (apiError: ApiError) -> Unit,
    additionalParams: List<String> = emptyList()
) = call.call(onSuccess, onFailure, additionalParams)
