package com.melvavik.shared.data.result

class DataResult<out D>(val result: StatusResult? = null, val data: D? = null) {

    /**
     * error is not passed to Exception(), so message stays null.
     */
    class ServerException(val code: Int, val error: String): Exception()

    class NetworkException(val error: String): Exception()
}
