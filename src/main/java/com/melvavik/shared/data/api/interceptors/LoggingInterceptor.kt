/*
 * Forwards each request unchanged to the next link in the OkHttp chain and returns its response as
 * is.
 */
package com.melvavik.shared.data.api.interceptors

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import timber.log.Timber

class LoggingInterceptor() : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val logging = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                Timber.tag(TAG).d(message)
            }
        })

        // set your desired log level
        logging.level = HttpLoggingInterceptor.Level.BODY

        return chain.proceed(request)
    }

    companion object {
        /**
         * Tag applied to the Timber debug lines written by the logger built in intercept.
         */
        const val TAG = "OkHttp>"
    }
}
