/*
 * Bridges Timber logging into the shared Logger, passing "paymentSDK" as the last argument of
 * every call. VERBOSE, DEBUG and INFO go out as non-error entries; every other priority goes out
 * as ERROR. A missing Timber tag is replaced by a fixed prefix built from TAG.
 */
package com.melvavik.shared.data_ono.util

import android.util.Log
import com.melvavik.ono.common.logging.LogLevel
import com.melvavik.ono.common.logging.Logger
import timber.log.Timber

class OnoLoggerTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {

        // WARN, ERROR and ASSERT all fall to the else branch below.
        if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {

            val newTag = tag ?: "$TAG>"

            // VERBOSE and INFO both become INFO, so only DEBUG keeps its own level.
            val level: LogLevel =
                if (priority == Log.VERBOSE || priority == Log.INFO) LogLevel.INFO else LogLevel.DEBUG

            Logger.logMessage(level, message, mapOf("tag" to newTag), "paymentSDK")
        } else {
            val errorTag = tag ?: "$TAG> Error>"

            if (t == null) {
                Logger.logMessage(
                    LogLevel.ERROR,
                    message,
                    mapOf("tag" to errorTag),
                    "paymentSDK"
                )
            } else {
                // With a throwable, its message replaces the Timber message, and a throwable whose
                // message is null produces no entry.
                if (t.message != null)
                    Logger.logMessage(
                        LogLevel.ERROR,
                        t.message.orEmpty(),
                        mapOf("tag" to errorTag),
                        "paymentSDK"
                    )

            }
        }
    }

    companion object {
        private const val TAG = "PaymentSDK"
    }
}
