/*
 * Checks which screen and result the payment flow picks from its setup, by opening a real
 * PaymentActivity for a cash charge and polling its nav host. A configuration without the
 * sign-in's token leads to login, and a charge with default payment parameters ends on a receipt
 * screen that holds its place. With location disabled the flow asks, and declining cancels it;
 * cancel outside a transaction also finishes as cancelled. One test checks that configuring twice
 * leaves a single GPS location request.
 */
package com.melvavik.payment_ui_sdk

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.location.LocationManager
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.app
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.MERCHANT_EMAIL
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.configure
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.signIn
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.currentScreen
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.resultCode
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.waitFor
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import com.melvavik.payment_ui_sdk.data.enums.SupportedCurrency
import com.melvavik.payment_ui_sdk.data.params.PaymentParameters
import com.melvavik.payment_ui_sdk.data.params.PrinterConfig
import com.melvavik.payment_ui_sdk.data.result.PaymentResult
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/**
 * Which screen the payment flow chooses (the splash steps and the payment router's rules), run
 * through PaymentActivity as a charge opens it.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentScreenRulesTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = PaymentUiTestSupport.ensureStarted()
    }

    @After
    fun releaseCharge() = YocoSDK.clearParameters()

    /**
     * Starts a cash charge with a fresh random client id, so no two tests share an id. It then
     * builds the PaymentActivity from the intent the host recorded.
     */
    private fun openCharge(params: PaymentParameters?, amountInCents: Long = 1000): PaymentActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        InternalYocoSDK.charge(
            context = host, amountInCents = amountInCents, paymentType = PaymentType.CASH,
            currency = SupportedCurrency.ZAR, printerConfig = PrinterConfig(), params = params,
            clientTransactionId = "rules-${UUID.randomUUID()}"
        )
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
    }

    @Test
    fun withoutASignedInMerchantTheLoginScreenOpens() {
        // Passes the merchant id from signIn, but not its token.
        configure("", signIn(MERCHANT_EMAIL).second)
        val payment = openCharge(null)

        waitFor("the login screen") { currentScreen(payment, R.id.navHost) == R.id.payment_login }
        // The login screen keeps the flow open instead of finishing it.
        assertFalse(payment.isFinishing)
    }

    @Test
    fun cashWithAReceiptDelegateGoesToTheReceiptScreenWhichHoldsItsPlace() {
        configure()
        val payment = openCharge(PaymentParameters())

        waitFor("the receipt screen") { currentScreen(payment, R.id.navHost) == R.id.receipt }
        // The receipt screen hides cancel and blocks back.
        assertEquals(View.GONE, payment.findViewById<ImageView>(R.id.cancel_button)!!.visibility)
        payment.onBackPressed()
        assertEquals(R.id.receipt, currentScreen(payment, R.id.navHost))
        // A late processing update does not pull a finished payment back.
        payment.router.showProcessingTransaction()
        assertEquals(R.id.receipt, currentScreen(payment, R.id.navHost))
        // Once the receipt shows, the router no longer reports a transaction screen.
        assertFalse(payment.router.isInTransactionScreen())
        assertFalse(payment.isFinishing)
    }

    @Test
    fun withLocationOffTheFlowAsksAndClosingTheDialogCancels() {
        configure()
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val payment = openCharge(null, 777)

        waitFor("the location dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.paymentsSdk_location_enable_prompt), dialogMessage(dialog))
        // The negative button declines enabling location. The flow then finishes by itself with
        // result code 4, the charged amount and the location error message.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("the flow to finish") { payment.isFinishing }

        assertEquals(4, resultCode(payment))
        val result = shadowOf(payment).resultIntent.getSerializableExtra("TX_RESULT") as PaymentResult
        assertEquals(777L, result.amountInCents)
        assertEquals(app.getString(R.string.location_not_enabled_error_message), result.errorMessage)
    }

    @Test
    fun configuringAgainLeavesOneListenerForLocationUpdates() {
        configure()
        configure()
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // After two configure calls, exactly one GPS location request is registered.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }

    private fun dialogMessage(dialog: AlertDialog): String? =
        dialog.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun cancelOutsideTheTransactionScreensFinishesAsCancelled() {
        configure("", signIn(MERCHANT_EMAIL).second)
        val payment = openCharge(null, 555)
        waitFor("the login screen") { currentScreen(payment, R.id.navHost) == R.id.payment_login }

        // Cancel on the login screen, outside any transaction screen, finishes the flow at once
        // with result code 4, the charged amount and the cancelled message.
        payment.findViewById<ImageView>(R.id.cancel_button)!!.performClick()

        assertEquals(4, resultCode(payment))
        val result = shadowOf(payment).resultIntent.getSerializableExtra("TX_RESULT") as PaymentResult
        assertEquals(555L, result.amountInCents)
        assertEquals(app.getString(R.string.cancelled_error_message), result.errorMessage)
    }
}
