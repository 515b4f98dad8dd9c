/*
 * Tests PaymentsSDK as JS calls it. Each test opens BaseMainActivity with permissions granted and
 * GPS enabled, takes the module and records events, and the activity is destroyed afterwards. The
 * SDK's flows start child activities for a result, and Robolectric only records these starts, so
 * tests read them from the main activity's shadow. Where a result matters, the test builds the
 * activity itself and feeds its result back.
 */
package com.melvavik.reactmodules

import android.app.ActivityManager
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.data.enums.SupportedReceiptType
import com.melvavik.payment_ui_sdk.screens.core.PairingActivity
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.core.PrintActivity
import com.melvavik.shared.data_prefs.PreferenceStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import za.co.melvavik.BaseMainActivity

/** PaymentsSDK as JS calls it, through the module the package registered at the app's start. */
@RunWith(RobolectricTestRunner::class)
class PaymentsSDKModuleTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun pointApisAtStandIn() {
            JsHost.server
        }
    }

    private lateinit var main: ActivityController<BaseMainActivity>
    private lateinit var sdk: PaymentsSDK
    private lateinit var events: MutableList<Pair<String, Any?>>

    @Before
    fun openApp() {
        JsHost.grantPermissions()
        shadowOf(JsHost.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        main = Robolectric.buildActivity(BaseMainActivity::class.java).setup()
        sdk = JsHost.module("PaymentsSDK")
        // Only events emitted after this call are recorded.
        events = JsHost.events()
    }

    @After
    fun closeApp() {
        main.destroy()
    }

    /**
     * Spreads the given receipt type strings into a JS array, with a fixed token and merchant id
     * and null as the last argument.
     */
    private fun configure(vararg receiptTypes: String) =
        sdk.configure("app-token-1", "ono-merchant-1", JavaOnlyArray.of(*receiptTypes), null)

    @Test
    fun configureStoresTokenMerchantAndReceiptTypes() {
        configure("sms", "print")

        // Takes the PreferenceStorage registered in Koin's global context, which is where
        // configure wrote the token and merchant id.
        val prefs = GlobalContext.get().koin.get<PreferenceStorage>()
        assertEquals("app-token-1", prefs.apiToken)
        assertEquals("ono-merchant-1", prefs.onoMerchantId)
        // The strings are mapped to enum values and kept in the order given.
        assertEquals(listOf(SupportedReceiptType.SMS, SupportedReceiptType.PRINT), sdk.supportedReceiptTypes())
    }

    @Test
    fun cashChargeCarriesTheFeaturesJsSetAndEndsWithItsResultEvent() {
        configure("email")
        // The features are set on a different module, yet they come back in the payment result's
        // userInfo below.
        JsHost.module<SDKBridge>("YocoSDKBridge").setFeatures(JavaOnlyArray.of("handleInconclusiveResults", "tipping"))
        val promise = PromiseImpl()
        sdk.charge(
            2500, "ZAR", "tx-cash-1", "cash", false, 0, "cb-1", "note", "Sam", "user-1", "auth-1", "7",
            "bill-1", "Shop", "1 Road", "0211234567", promise
        )
        // The promise is checked after the looper runs, and it resolves once the payment
        // activity's launch has been requested.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(promise.isResolved)

        val started = shadowOf(main.get()).nextStartedActivityForResult
        // Payment flows are started with request code 101. Print uses 105 and pairing uses 104
        // below.
        assertEquals(101, started.requestCode)
        assertEquals(PaymentActivity::class.java.name, started.intent.component?.className)

        val payment = Robolectric.buildActivity(PaymentActivity::class.java, started.intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        payment.get().findViewById<View>(R.id.done_button)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Clicking done finishes the payment activity, and its shadow keeps the result code and
        // intent it set.
        assertTrue(payment.get().isFinishing)

        val result = shadowOf(payment.get())
        // Robolectric does not deliver activity results, so this hands the main activity the
        // payment's result. That is what leads to transactionDismissed.
        shadowOf(main.get()).receiveResult(started.intent, result.resultCode, result.resultIntent)
        val paymentResult = (events.await("transactionDismissed") as ReadableMap).getMap("paymentResult")!!
        assertEquals("success", paymentResult.getString("result"))
        assertEquals("cash", paymentResult.getString("paymentType"))
        assertEquals("tx-cash-1", paymentResult.getString("transactionID"))
        // The charge's 2500 cents, read back as a Double.
        assertEquals(2500.0, paymentResult.getDouble("amountInCents"), 0.0)
        val userInfo = paymentResult.getMap("userInfo")!!
        assertEquals("cb-1", userInfo.getString("callbackID"))
        assertEquals(JavaOnlyArray.of("handleInconclusiveResults", "tipping"), userInfo.getArray("features"))
    }

    @Test
    fun onlyAnIntentAskingToClearCachesClearsTheAppsData() {
        val activityManager = shadowOf(JsHost.app.getSystemService(ActivityManager::class.java))
        main.newIntent(Intent())
        // An intent without the extra must leave the app's data alone, as the shadow
        // ActivityManager records.
        assertFalse(activityManager.isApplicationUserDataCleared)

        main.newIntent(Intent().putExtra("CLEAR_CACHES", true))
        // With CLEAR_CACHES set to true, the shadow ActivityManager records that the app's user
        // data was cleared.
        assertTrue(activityManager.isApplicationUserDataCleared)
    }

    @Test
    fun lookupOfAnUnknownTransactionEmitsNotFound() {
        configure()
        sdk.lookupTransactionResult("tx-unknown-1")

        val notFound = events.await("transactionNotFound") as ReadableMap
        assertEquals("tx-unknown-1", notFound.getString("clientTransactionId"))
    }

    @Test
    fun printRejectsABlankIdAndStartsThePrintFlowOtherwise() {
        configure("print")
        val blank = PromiseImpl()
        // The ID is a single space, so whitespace alone counts as blank. The rejection carries
        // code "-101".
        sdk.print(" ", "sale", "Shop", "1 Road", "0211234567", blank)
        // The looper runs before the promise is checked, so a rejection posted to the main thread
        // is counted too.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(blank.isRejected)
        assertEquals("-101", blank.code)
        assertEquals("Missing clientTransactionId", blank.message)

        val printing = PromiseImpl()
        sdk.print("tx-print-1", "sale", "Shop", "1 Road", "0211234567", printing)
        shadowOf(Looper.getMainLooper()).idle()
        // A non-blank ID resolves the promise and starts the print activity.
        assertTrue(printing.isResolved)
        val started = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(105, started.requestCode)
        assertEquals(PrintActivity::class.java.name, started.intent.component?.className)
    }

    @Test
    fun pairTerminalStartsThePairingFlow() {
        configure()
        val pairing = PromiseImpl()
        // The pairing flow starts with no other setup beyond configure, which here has no receipt
        // types.
        sdk.pairTerminal(pairing)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(pairing.isResolved)
        val started = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(104, started.requestCode)
        assertEquals(PairingActivity::class.java.name, started.intent.component?.className)
    }
}
