// Written against OkHttp 3; OkHttp 4 keeps these calls as deprecated accessors.
@file:Suppress("DEPRECATION_ERROR", "DEPRECATION")

package com.melvavik.ono.android.api.interceptors

import com.melvavik.ono.common.api.ApiHeaderKey
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.SensitiveString
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/**
 * A class to log HTTP requests and responses
 *
 * We want to provide a way to log requests & responses so that we can track errors
 * but we don't want to log any transactions or sensitive information, so we've got
 * a bunch of methods to determine when we should log what info.
 */
class HttpLoggingInterceptor : Interceptor {

    val TAG = "HttpLoggingInterceptor>"

    /**
     * Levels are compared by value, so each level includes the ones below it: bodies are logged
     * from SANITISED (2) up, headers only at FULL_SANITSIED (3).
     */
    enum class LogLevel(val value: Int) {
        NONE(0),
        BASIC(1),
        SANITISED(2),
        FULL_SANITSIED(3);

        fun mustLogHeaders() = value >= FULL_SANITSIED.value
        fun mustLogBody() = value >= SANITISED.value
    }

    /**
     * The LogLevel determines what level of logging will be performed
     */
    var logLevel = LogLevel.SANITISED
        /**
         * Nothing in this class assigns it, so bodies are logged and headers are not.
         */
        private set

    var interceptorTag : String? = null

    /**
     * The whole body is copied into memory. An IOException gives a placeholder string rather than
     * failing the request.
     */
    private fun bodyToString(request: RequestBody): String = try {
        val buffer = Buffer()
        request.writeTo(buffer)
        buffer.readUtf8()
    } catch (e: IOException) {
        "did not work"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // NONE skips all logging, including the failure log in the catch below.
        if (logLevel == LogLevel.NONE) return chain.proceed(request)

        // Log the request
        var requestStartMessage = "--> ${request.method()} ${request.url()}"
        // The body size is only part of the start line when headers are not logged
        val requestBody = if (logLevel.mustLogHeaders()) null else request.body()
        if (requestBody != null) {
                requestStartMessage += "(${requestBody.contentLength()}-byte body)"
        }
        logInfo(requestStartMessage)
        // For logging sanitised & full sanitised
        if (logLevel.mustLogBody()) {
            request.body()?.let {
                val requestBody = bodyToString(it)
                // One keyword anywhere in the body withholds all of it. The match is
                // case-insensitive and not limited to whole words, so a body containing "company"
                // is withheld because of "pan".
                if(!testBodyForSensitiveInfo(requestBody)){
                    logDebug("---> RequestBody: $requestBody")
                }else{
                    logDebug("---> RequestBody: Contains sensitive info")
                }
            }
        }

        // As a network interceptor as we can capture some information manually as well.
        logHeadersAsNetworkInterceptor(request)

        logHeaders(request.headers())

        // Only the call to the rest of the chain is timed, not the request logging above.
        try {
            //proceed with request and catch if failure
            val startNs = System.nanoTime()
            val response = chain.proceed(request)
            val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

            // Log the response
            response.body()?.run {
                val bodySize = "${contentLength()}-byte"
                var responseReceivedMessage = "<-- ${response.code()} "
                responseReceivedMessage += "${response.message()} ${response.request().url()} "
                responseReceivedMessage += "($tookMs ms ($bodySize body)"
                logInfo(responseReceivedMessage)

                logTlsAndCipherSuiteInfo(response)
                if (logLevel.mustLogBody()) {
                        val source = source()
                        // This buffers the entire response body. Reading from a clone leaves the
                        // buffered bytes unread, so the caller still gets the full body.
                        source.request(Long.MAX_VALUE)
                        val resp = source.buffer().clone().readString(Charset.forName("UTF-8"))
                        if(!testBodyForSensitiveInfo(resp)){
                            logDebug("<--- ResponseBody: $resp")
                        } else {
                            logDebug("<--- ResponseBody: Contains sensitive info")
                        }
                }
            }?: logDebug("<--- Response has no body")

            if (logLevel.mustLogHeaders()) {
                val headers = response.headers()
                logHeaders(headers)
            }
            response.body()?.run {

                    val contentLength = contentLength()
                    val encoding = response.headers().get("Content-Encoding")
                    val contentEncodingExtraInfo = encoding?.let { "$encoding encoded body" }
                    if ("gzip".equals(encoding, ignoreCase = true)) {
                        logDebug(
                                "<-- END HTTP (gzipped $contentLength-byte ${contentEncodingExtraInfo
                                        ?: "body"})"
                        )
                    } else {
                        logDebug("<-- END HTTP ($contentLength-byte ${contentEncodingExtraInfo
                                ?: "body"})")
                    }
            } ?: logDebug("<-- END HTTP no-body")

            return response
        } catch (exception: Exception) {
            logDebug("<-- HTTP FAILED: $exception")
            throw exception
        }
    }

    private fun logTlsAndCipherSuiteInfo(response: Response?){
        response?.handshake()?.let { handshake ->
            // Log TLS Version && cipher suite for debugging purposes:
            val tlsVersion = handshake.tlsVersion()
            val cipherSuite = handshake.cipherSuite()
            logDebug("<--- TLS: $tlsVersion, CipherSuite: $cipherSuite")
        }
    }

    private fun logHeadersAsNetworkInterceptor(request: Request) {
        if (!logLevel.mustLogHeaders()) return // don't bother logging anything
        val requestBody = request.body() ?: return // Interceptor request has no body
        // Add Content-Type header
        if (requestBody.contentType() != null) {
            logDebug("Content-Type: ${requestBody.contentType()}")
        }
        // Add Content-Length header
        if (requestBody.contentLength() != -1L) {
            logDebug("Content-Length: ${requestBody.contentLength()}")
        }
    }

    private fun logHeaders(headers: Headers) {
        if (!logLevel.mustLogHeaders()) return // don't bother logging anything
        // Log Headers
        val sensitiveHeadersStringRepresentations = ApiHeaderKey.values()
                .filter { it.isSensitive }
                .map { it.value }
        var headerName: String
        for (i in 0 until headers.size()) {
            headerName = headers.name(i)
            val headerValue = if (sensitiveHeadersStringRepresentations.contains(headerName))
                SensitiveString(headers.value(i)).toString()
            else headers.value(i)
            logDebug("$headerName: $headerValue")
        }
    }

        /**
         * Returns true if any keyword appears as a substring, ignoring case. An empty body returns
         * false.
         */
        fun testBodyForSensitiveInfo(body : String) : Boolean {
            if(body.contains(Regex("(password|token|secret|tlv|card|pan|pin|cert|transactionData)",
                    RegexOption.IGNORE_CASE))) {
                return true
            }
            return false
        }

    private fun logInfo(message: String){
        interceptorTag?.apply {
            Logger.i("$this $TAG", message)
        }?: Logger.i(TAG, message)
    }

    /**
     * Without an interceptorTag, debug lines get the "OnoSDK>" prefix and info lines do not.
     */
    private fun logDebug(message: String){
        interceptorTag?.apply {
            Logger.d("$this $TAG", message)

        }?: Logger.d("OnoSDK> $TAG", message)
    }

}
