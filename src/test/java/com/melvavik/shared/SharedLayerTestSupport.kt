package com.melvavik.shared

import android.os.Looper
import androidx.lifecycle.LiveData
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melvavik.ono.common.OnoSDK
import com.melvavik.shared.data.api.auth.Auth
import com.melvavik.shared.data.api.auth.EmailAuthRequest
import com.melvavik.shared.data.extensions.API_BASE_URL_PROPERTY
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.domain.auth.AuthWithEmailUseCase
import com.melvavik.shared.domain.core.GetAppSecretUseCase
import com.melvavik.shared.domain.core.SaveAppSecretUseCase
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertNotNull
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiStandIn

/**
 * The shared layer as the app joins it: the API stand-in is started and the base-URL setting points
 * at it before the Application (MainApplication -> YocoSDK.initialise) starts; Koin is stopped
 * around each test so every Application start builds its own container, as a fresh process would.
 */
internal object SharedLayerTestSupport {
    private var previousBaseUrl: String? = null

    fun startServer(): ApiStandIn {
        val server = ApiStandIn.start(0)
        previousBaseUrl = System.getProperty(API_BASE_URL_PROPERTY)
        System.setProperty(API_BASE_URL_PROPERTY, server.baseUrl())
        stopKoin()
        return server
    }

    /**
     * The core is started once per sandbox, so it outlives each test's Application. Before and after
     * each test it is left as a fresh process would find it, without an earlier login's core
     * credentials and merchant.
     */
    fun freshCore() {
        OnoSDK.clearCoreAuthenticationToken()
        OnoSDK.clearOnoMerchantDetails()
        idle()
    }

    fun stopServer(server: ApiStandIn) {
        stopKoin()
        server.stop()
        previousBaseUrl?.let { System.setProperty(API_BASE_URL_PROPERTY, it) } ?: System.clearProperty(API_BASE_URL_PROPERTY)
    }

    inline fun <reified T : Any> koinGet(): T = GlobalContext.get().koin.get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
    }

    /** Observes [live] and returns its first value that [accept] takes. */
    fun <T> await(live: LiveData<DataResult<T>>, accept: (DataResult<T>) -> Boolean = { true }): DataResult<T> {
        var seen: DataResult<T>? = null
        live.observeForever { if (it != null && seen == null && accept(it)) seen = it }
        waitFor { seen != null }
        assertNotNull("no result arrived", seen)
        return seen!!
    }

    /** The login screen's path: the stored app secret, then the email login with it. */
    fun logIn(email: String, password: String, secret: String = "secret-of-$email"): DataResult<Auth> {
        koinGet<SaveAppSecretUseCase>().executeNow(secret)
        val storedSecret = koinGet<GetAppSecretUseCase>().executeNow(Unit).data!!
        return koinGet<AuthWithEmailUseCase>().executeNow(EmailAuthRequest(email, password, storedSecret))
    }

    private val http = OkHttpClient()

    private fun post(url: String, headers: Map<String, String>, body: String): JsonObject {
        val request = Request.Builder().url(url).post(body.toRequestBody("application/json".toMediaType()))
        headers.forEach { (k, v) -> request.header(k, v) }
        http.newCall(request.build()).execute().use {
            val json = JsonParser.parseString(it.body!!.string()).asJsonObject
            check(it.isSuccessful) { "seeding failed: $json" }
            return json
        }
    }

    /** An approved and confirmed card charge of the merchant on the payments API, as a finished reader payment leaves it. */
    fun seedCharge(server: ApiStandIn, apiToken: String, merchantId: String, clientTransactionId: String) {
        val token = post("${server.baseUrl()}/api/client/v2/ono/transactionToken", mapOf("X-Auth-Token" to apiToken), "{}")
            .getAsJsonObject("data").get("token").asString
        val headers = mapOf("X-MerchantId" to merchantId, "X-TransactionToken" to token)
        val switchId = post(
            "${server.baseUrl()}/v2/charges",
            headers,
            """{"clientTransactionId":"$clientTransactionId","merchantId":"$merchantId","amountInCents":1000,"currency":"ZAR",
               "paymentMethodInfo":{"paymentMethod":"card","cardInfo":{"transactionData":{"pan":"4111111111111111","expiryDate":"2812"}}}}"""
        ).get("transactionId").asString
        post("${server.baseUrl()}/v2/charges/$switchId/confirm", headers, """{"clientTransactionId":"$clientTransactionId"}""")
    }
}
