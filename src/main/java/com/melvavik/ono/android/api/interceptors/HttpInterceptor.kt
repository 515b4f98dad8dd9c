// Written against OkHttp 3; OkHttp 4 keeps these calls as deprecated accessors.
@file:Suppress("DEPRECATION_ERROR", "DEPRECATION")

package com.melvavik.ono.android.api.interceptors

import com.melvavik.ono.android.api.CoreApiInterface
import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.api.ApiHeaderKey
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.core.models.IntegrationAuthentication
import com.melvavik.ono.common.utils.Messages
import java.net.HttpURLConnection
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Adds authentication and tracing headers to each outgoing OkHttp request, choosing the credential
 * set by the API interface class it was built for, and answers locally with an error response
 * instead of calling the network when required credentials are missing.
 */
internal class HttpInterceptor<S>(private val targetInterface: Class<S>) : Interceptor {

    private val tag = OnoSDK.loggingTag(targetInterface.simpleName, "HttpInterceptor")

    /**
     * These credentials and the correlation ID are mutable and read on every intercept, so values
     * set later apply to subsequent requests.
     */
    internal var onoMerchantId: String? = null
    internal var onoMerchantToken: SensitiveString? = null
    internal var coreAuthenticationToken : SensitiveString? = null
    internal var coreIntegrationAuthentication: IntegrationAuthentication? = null
    internal var xCorrelationID: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        with(chain.request()) {
            val builder = newBuilder()
            when(targetInterface) {
                OnoApiInterface::class.java -> {
                    // Copying the properties into locals gives one stable value for both the null
                    // check and the header below, and lets Kotlin smart-cast them.
                    val onoMerchantId = onoMerchantId
                    val onoMerchantToken = onoMerchantToken
                    // Requests whose URL contains loginDevice skip both checks below; for them
                    // each merchant header is added only when its value is non-null.
                    val isLoginOperation = url().toString().contains("loginDevice")

                    // A missing merchant ID returns a synthetic 306 response, while a missing
                    // token returns 401.
                    if (onoMerchantId == null && !isLoginOperation) {
                        Logger.e(tag, "Ono merchant ID is NULL")
                        return this@HttpInterceptor.blockRequest(
                                this,
                                306,
                                Messages.Error.COULD_NOT_CONNECT_TO_SERVER.translated()
                        )
                    }
                    if (onoMerchantToken == null && !isLoginOperation) {
                        Logger.e(tag, "Ono merchant token is NULL")
                        return this@HttpInterceptor.blockRequest(
                                this,
                                HttpURLConnection.HTTP_UNAUTHORIZED,
                                Messages.Error.COULD_NOT_CONNECT_TO_SERVER.translated()
                        )
                    }

                    onoMerchantId?.let { builder.addHeader(ApiHeaderKey.ONO_MERCHANT_ID.value, it) }
                    onoMerchantToken?.let { builder.addHeader(ApiHeaderKey.ONO_MERCHANT_TOKEN.value, it.value) }
                }
                CoreApiInterface::class.java -> {
                    val coreAuthenticationToken = coreAuthenticationToken
                    val coreIntegrationAuthentication = coreIntegrationAuthentication

                    // Precedence: a core auth token alone is sent when set; otherwise the
                    // integration secret and token are both sent; with neither, the request is
                    // blocked. The elvis chain works because addHeader returns the non-null
                    // builder.
                    coreAuthenticationToken?.let { builder.addHeader(ApiHeaderKey.CORE_AUTH_TOKEN.value, it.value) } ?:
                    coreIntegrationAuthentication?.let {
                        builder.addHeader(ApiHeaderKey.SDK_INTEGRATION_SECRET.value, it.secret.value)
                        builder.addHeader(ApiHeaderKey.SDK_INTEGRATION_TOKEN.value, it.token.value)
                    } ?: run {
                        Logger.e(tag, "Either the core Authentication token is NULL or the core integration token is NULL")
                        return this@HttpInterceptor.blockRequest(this, 306, Messages.Error.COULD_NOT_CONNECT_TO_SERVER.translated())
                    }
                }
                else -> {
                    // Any other interface class is not rejected at construction, but makes
                    // intercept throw IllegalArgumentException on its first request.
                    val errorStringBuilder = StringBuilder()
                    errorStringBuilder
                            .append("$targetInterface is not one of expected API interfaces [")
                            .append("${CoreApiInterface::class}, ")
                            .append("${OnoApiInterface::class}")
                            .append("]")
                    throw IllegalArgumentException(errorStringBuilder.toString())
                }
            }

            xCorrelationID?.let { id ->
                val xCorrelationIDHeaderKey = ApiHeaderKey.X_CORRELATION_ID
                // A correlation ID already present on the request wins; the stored one is added
                // only when that header is absent.
                if(headers(xCorrelationIDHeaderKey.value).isNullOrEmpty()) {
                    builder.addHeader(xCorrelationIDHeaderKey.value, id)
                }
            }
            // Added to every forwarded request for both interfaces.
            builder.addHeader(ApiHeaderKey.ONO_SDK_INSTANCE_ID.value, OnoSDK.currentInstanceID)

            return chain.proceed(builder.build())
        }
    }

    /**
     * Builds a response that never reached the server: the given status and message, the request's
     * own headers echoed back, HTTP/2 as protocol and an empty body with no media type.
     */
    private fun blockRequest(request: Request, status: Int, message: String): Response {
        return Response.Builder()
            .code(status)
            .headers(request.headers())
            .protocol(Protocol.HTTP_2)
            .message(message)
            .body(ResponseBody.create(null, ""))
            .request(request)
            .build()
    }
}
