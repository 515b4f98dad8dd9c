package com.melvavik.reactmodules

import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import za.co.melvavik.BaseMainActivity

/**
 * A QR charge through PaymentsSDK and the lookup of its result, for a merchant signed in on the API
 * stand-in. A sandbox of its own (its own instrumented packages): the payments core keeps the first
 * merchant it is given, as a device keeps one merchant until it logs out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.facebook.react.bridge"])
class PaymentsSDKLookupTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun pointApisAtStandIn() {
            JsHost.server
        }
    }

    @Test
    fun aQrChargeEndsWithTransactionCompleteAndItsLookupEmitsItAgain() {
        JsHost.grantPermissions()
        shadowOf(JsHost.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val main = Robolectric.buildActivity(BaseMainActivity::class.java).setup()
        val sdk = JsHost.module<PaymentsSDK>("PaymentsSDK")
        val events = JsHost.events()
        val (token, merchantId) = PaymentUiTestSupport.signIn(PaymentUiTestSupport.MERCHANT_EMAIL)
        sdk.configure(token, merchantId, JavaOnlyArray(), null)

        sdk.charge(
            1800, "ZAR", "tx-qr-1", "qr", false, 0, "cb-2", "", "Sam", "user-1", "auth-1", "7",
            "bill-2", "Shop", "1 Road", "0211234567", PromiseImpl()
        )
        // Runs the launch that the charge posted, so the started activity is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(main.get()).nextStartedActivityForResult
        // Robolectric only records the start, so the payment activity is built here from that
        // recorded intent.
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, started.intent).setup().get()
        PaymentUiTestSupport.waitFor("the complete screen") {
            PaymentUiTestSupport.currentScreen(payment, R.id.navHost) == R.id.transaction_complete
        }
        payment.findViewById<View>(R.id.done_button)!!.performClick()
        // The charge's result arrives as transactionComplete, without the activity result being
        // fed back to the main activity.
        val charged = (events.await("transactionComplete") as ReadableMap).getMap("paymentResult")!!
        assertEquals("success", charged.getString("result"))
        assertEquals("qr", charged.getString("paymentType"))
        val clientTransactionId = charged.getString("transactionID")!!
        // Only containment is checked, so the returned ID may carry more than the client ID that
        // was passed in.
        assertTrue(clientTransactionId.contains("tx-qr-1"))

        // Clearing the events makes the wait below see only the lookup's event, not the charge's.
        events.clear()
        sdk.lookupTransactionResult(clientTransactionId)

        // The lookup is given a 30-second wait, which is longer than the default, before the test
        // fails.
        val found = (events.await("transactionComplete", 30_000) as ReadableMap).getMap("paymentResult")!!
        assertEquals(clientTransactionId, found.getString("transactionID"))
        // The 1800 cents charged come back as 1800.0.
        assertEquals(1800.0, found.getDouble("amountInCents"), 0.0)
        assertEquals("qr", found.getString("paymentType"))
        main.destroy()
    }
}
