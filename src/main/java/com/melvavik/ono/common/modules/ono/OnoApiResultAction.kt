package com.melvavik.ono.common.modules.ono

import com.melvavik.ono.common.store.Action

/**
 * Logs its full content, and has no conflict (409) retry variant.
 */
abstract class OnoApiResultAction: Action.FullContentOnLog() {
    abstract val httpStatusCode: Int?

    // A missing status, -1 or a server error (5xx) may be retried
    fun hasRetryableError() = httpStatusCode?.let { (it == -1 || it >= 500) } ?: true
}
