/*
 * Turns Retrofit calls into plain values or DataResult exceptions, and logs caught exceptions
 * under a Timber tag chosen by exception type. fetch runs the call synchronously and maps
 * connection failures to NetworkException. It maps any unsuccessful response to ServerException,
 * preferring the message parsed from the JSON error body. logException returns an exception, so a
 * caller can log and rethrow in one expression.
 */
package com.melvavik.shared.extensions

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.melvavik.ono.common.localisation.Localise
import com.melvavik.shared.data.api.BaseResponse
import com.melvavik.shared.data.api.ErrorResponse
import com.melvavik.shared.data.result.DataResult
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import timber.log.Timber

/**
 * Provides a string to use as a TAG in child classes which adds the class name automatically and
 * allows clear distinction in debugging.
 */
fun <T : Any> T.TAG(): String = this::class.simpleName + ">"

fun <ResponseType> Call<ResponseType>.fetch(): ResponseType {
  val response = try {
    // execute blocks the calling thread until the response arrives, so fetch must not run on the
    // main thread.
    execute()
  } catch (e: ConnectException) {
    throw DataResult.NetworkException("Please check your internet connection")
  }
  if (response.isSuccessful) {
    return response.body()!!
  }
  try {
    // A missing error body is treated the same as a blank one. For example, a 500 with no body
    // throws ServerException(500, response.message()).
    val responseBodyJson = response.errorBody()?.string() ?: ""
    if (responseBodyJson.isBlank()) {
      throw DataResult.ServerException(response.code(), response.message())
    }
    // A body that Gson cannot parse, or that parses to null, falls back to the HTTP status
    // message.
    val baseResponse: BaseResponse = try {
      Gson().fromJson(
          responseBodyJson,
          ErrorResponse::class.java
      )
    } catch (e: JsonParseException) {
      null
    } ?: throw DataResult.ServerException(response.code(), response.message())

    throw DataResult.ServerException(response.code(),
        baseResponse.message ?: Localise.string(
            "paymentsSdk_unknown_server_error",
            "An unknown server error occurred"
        )
    )
  } catch (e: ConnectException) {
    throw DataResult.NetworkException("Please check your internet connection")
  }
}

/**
 * Logs the caught [Exception].
 *
 * @return a sub-type of [Exception]
 */
fun Exception.logException(): Exception {
  when (this) {
    is DataResult.ServerException -> {
      // Only codes below 200 or above 300 are logged. For example, 404 is logged, while 204 and
      // 300 are not.
      if (200 > code || 300 < code) {
        logException(
            tag = "HTTP",
            throwable = Exception(error),
            errorMessage = "Status Code: $code $error"
        )
      }
    }
    is NullPointerException -> logException("NullPointerException", errorMessage = message, this)
    is JsonParseException -> logException("JsonParseException", errorMessage = message, this)
    is UnknownHostException -> return DataResult.NetworkException("Please check your internet settings and try again.")
    is SocketTimeoutException -> logException("SocketTimeoutException", errorMessage = message, this)
    else -> logException("UnknownException", errorMessage = message, this)
  }
  return this
}

private fun logException(tag: String, errorMessage: String?, throwable: Throwable) {
  // Nothing is logged when the exception has no message.
  errorMessage?.let {
    Timber.tag(tag).e(throwable, errorMessage)
  }
}
