/*
 * Logs each HTTP exchange through Timber: the URL and connection, the request body, the round-trip
 * time, and the response body. Bodies that the shared HttpLoggingInterceptor check flags are
 * replaced by placeholder text. Reading the response body consumes it, so intercept rebuilds the
 * response from the bytes it read, using the companion create overloads to wrap them in a new
 * ResponseBody.
 */
package com.melvavik.shared.data.api.interceptors

import com.melvavik.ono.android.api.interceptors.HttpLoggingInterceptor
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ByteString
import timber.log.Timber
import java.io.IOException

class TimberLoggingInterceptor : okhttp3.Interceptor {

    /**
     * Builds a new HttpLoggingInterceptor on every call and delegates the sensitivity test to it.
     */
    private fun bodyHasSensitiveInfo(string: String) =
        HttpLoggingInterceptor().testBodyForSensitiveInfo(string)

    /**
     * Writes the request body into an in-memory buffer and decodes it as UTF-8. A request without
     * a body gives an empty string, a flagged body gives the placeholder, and an IOException gives
     * "did not work".
     */
    private fun bodyToString(request: Request): String {
        return try {
            val copy = request.newBuilder().build()
            val buffer = Buffer()
            copy.body?.writeTo(buffer)
            val body = buffer.readUtf8()
            if (HttpLoggingInterceptor().testBodyForSensitiveInfo(body))
                "Sensitive body contents"
            else
                body
        } catch (e: IOException) {
            "did not work"
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Timing starts before the request body is logged, so the reported duration also includes
        // the time spent formatting and checking that body.
        val t1 = System.nanoTime()
        Timber.i("Sending request %s on %s%n", request.url, chain.connection())
        Timber.v("REQUEST BODY BEGIN\n%s\nREQUEST BODY END", bodyToString(request))

        val response = chain.proceed(request)

        // bytes() consumes the body stream, so the response is rebuilt below from these bytes;
        // otherwise callers would find it already read.
        val content = response.body?.bytes()
        // Falls back to UTF-8 when the content type is absent or has no charset.
        val responseString: String? =
            content?.toString(response.body?.contentType()?.charset() ?: Charsets.UTF_8)

        val responseBody: ResponseBody? = response.body
        val contentType: MediaType? = responseBody?.contentType()

        // The replacement body keeps the original content type. When the response had no body, the
        // rebuilt response also has none.
        val body: ResponseBody? =
            content?.let { create(it, contentType) }

        val newBuilder = response.newBuilder().body(body)
        val newResponse = newBuilder.build()

        val t2 = System.nanoTime()
        Timber.i(
            "Received response for %s in %.1fms",
            response.request.url,
            (t2 - t1) / 1e6
        )

        // A null responseString skips the sensitivity check and goes straight to the plain log
        // line.
        if (responseString != null && bodyHasSensitiveInfo(responseString)) {
            Timber.v("RESPONSE BODY BEGIN:\nBody contains sensitive content\nRESPONSE BODY END")
        } else {
            Timber.v("RESPONSE BODY BEGIN:\n%s\nRESPONSE BODY END", responseString)
        }

        return newResponse
    }

    companion object {
        const val TAG = "TimberLoggingInterceptor>"

        @JvmStatic
        fun create(
            byteArray: ByteArray,
            contentType: MediaType? = null,
        ): ResponseBody {
            // The length is exact because the whole array is written into the buffer first.
            return create(Buffer().write(byteArray), contentType, byteArray.size.toLong())
        }

        @JvmStatic
        fun create(
            byteString: ByteString,
            contentType: MediaType? = null,
        ): ResponseBody {
            return create(Buffer().write(byteString), contentType, byteString.size.toLong())
        }

        @JvmStatic
        fun create(
            bufferedSource: BufferedSource,
            contentType: MediaType? = null,
            contentLength: Long = -1,
        ): ResponseBody {
            // The source is returned as given, so the body can be read only once. A length of -1
            // marks the length as unknown to OkHttp.
            return object : ResponseBody() {
                override fun contentType(): MediaType? = contentType
                override fun contentLength(): Long = contentLength
                override fun source(): BufferedSource = bufferedSource
            }
        }
    }
}
