package com.melvavik.ono.common.modules.ono

import com.melvavik.ono.common.store.Action

internal abstract class ContentOmittedOnLogOnoApiResultAction(contentForLogging: String):Action.ContentOmittedOnLogAction(contentForLogging){
    /**
     * Null means no HTTP status was received, and both retry checks then treat the result as
     * retryable.
     */
    abstract val httpStatusCode: Int?

    // A missing status, -1 or a server error (5xx) may be retried
    fun hasRetryableError() = httpStatusCode?.let {
        (it == -1 || it >= 500)
    } ?: true

    // Voids may also be retried on a conflict (409)
    fun voidRetryableError() = httpStatusCode?.let {
        ((it == -1 || it >= 500) || it == 409)
    } ?: true
}
