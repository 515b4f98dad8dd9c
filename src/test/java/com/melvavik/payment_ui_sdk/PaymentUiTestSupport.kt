package com.melvavik.payment_ui_sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.melvavik.reactmodules.JsHost
import com.melvavik.shared.data.extensions.API_BASE_URL_PROPERTY
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiStandIn
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The payment UI tests use the module tests' API stand-in ([JsHost.server]; static singletons such
 * as Koin's Retrofit live per sandbox, so every class points them at the same server).
 * [ensureStarted] has to run before the Application starts, i.e. from a @BeforeClass.
 */
internal object PaymentUiTestSupport {
    val server: ApiStandIn get() = JsHost.server

    fun ensureStarted() {
        // Set again for every class: other test classes point the property at servers of their own.
        System.setProperty(API_BASE_URL_PROPERTY, server.baseUrl())
    }

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Signs the merchant in on the core API, as the host app does before it configures the SDK,
     * and returns the merchant's token and payments merchant id.
     */
    fun signIn(email: String, password: String = "pw-$email", secret: String = "test-secret"): Pair<String, String> {
        val connection = URL(server.baseUrl() + "/api/integration/v1/user/login").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use {
            it.write("{\"email\":\"$email\",\"password\":\"$password\",\"secret\":\"$secret\"}".toByteArray())
        }
        val data = JsonParser.parseString(connection.inputStream.bufferedReader().readText()).asJsonObject["data"].asJsonObject
        connection.disconnect()
        return data["apiToken"].asString to data["onoMerchantID"].asString
    }

    /**
     * The one merchant of these tests: the payments core keeps its merchant credentials for the
     * process, as a device keeps one merchant.
     */
    const val MERCHANT_EMAIL = "shop@shop.test"

    /** Signs the merchant in and configures the SDK with it (PaymentsSDK.configure); returns the merchant id. */
    fun configure(): String {
        val (token, merchantId) = signIn(MERCHANT_EMAIL)
        configure(token, merchantId)
        return merchantId
    }

    /** The merchant's settings as the host app passes them (PaymentsSDK.configure), with location on. */
    fun configure(token: String, merchantId: String) {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        InternalYocoSDK.configure(app, token, merchantId, null, false, null)
        idle()
    }

    /** Runs the main looper, with the clock moving about as fast as the wall clock, until [done]. */
    fun waitFor(what: String, timeoutMs: Long = 45_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The navigation destination the activity's nav host shows. */
    fun currentScreen(activity: FragmentActivity, navHostId: Int): Int? =
        (activity.supportFragmentManager.findFragmentById(navHostId) as NavHostFragment)
            .navController.currentDestination?.id

    fun resultCode(activity: Activity) = shadowOf(activity).resultCode
}
