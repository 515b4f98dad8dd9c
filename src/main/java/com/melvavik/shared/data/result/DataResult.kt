/*
 * Wraps optional data with an optional StatusResult. The extension properties classify it by the
 * result's root subtype, and a null result matches none of them.
 */
package com.melvavik.shared.data.result

class DataResult<out D>(val result: StatusResult? = null, val data: D? = null) {

    class ServerException(val code: Int, val error: String): Exception()

    class NetworkException(val error: String): Exception()
}

val DataResult<*>.failed
    get() = result is StatusResult.Error

val DataResult<*>.succeeded
    get() = result is StatusResult.Success

val DataResult<*>.isLoading
    get() = result is StatusResult.Loading
