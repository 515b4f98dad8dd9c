/*
 * Sealed set of API failures: the four non-Server cases carry only a message with an empty error
 * map and no code, while Server adds a status code and an optional error map.
 */
package com.melvavik.ono.android.api.model

sealed class ApiError(val code: Int? = null, errors: Pair<String, Map<String, String?>>? = null) {
    val message: String? = errors?.first
    val errorMap: Map<String, String?>? = errors?.second

    /**
     * For non-Server cases the code stays null, so a Timeout("slow") prints "null: slow".
     */
    override fun toString(): String {
        return "$code: $message"
    }

    class Connection(message: String) : ApiError(errors = Pair(message, mapOf()))
    class Timeout(message: String) : ApiError(errors = Pair(message, mapOf()))
    class IOError(message: String) : ApiError(errors = Pair(message, mapOf()))
    class Error(message: String) : ApiError(errors = Pair(message, mapOf()))
    class Server(code: Int, errors: Pair<String, Map<String, String?>>?) : ApiError(code, errors)
}
