package com.melvavik.payment_ui_sdk

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Parcel
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.app
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.MERCHANT_EMAIL
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.configure
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.signIn
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.currentScreen
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.resultCode
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.server
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.waitFor
import com.melvavik.payment_ui_sdk.data.delegates.DefaultReceiptDelegate
import com.melvavik.payment_ui_sdk.data.delegates.ReceiptDelegate
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import com.melvavik.payment_ui_sdk.data.enums.ReceiptState
import com.melvavik.payment_ui_sdk.data.enums.SupportedCurrency
import com.melvavik.payment_ui_sdk.data.enums.SupportedReceiptType
import com.melvavik.payment_ui_sdk.data.enums.TransactionType
import com.melvavik.payment_ui_sdk.data.params.MerchantInfo
import com.melvavik.payment_ui_sdk.data.params.PrintParameters
import com.melvavik.payment_ui_sdk.data.params.PrinterConfig
import com.melvavik.payment_ui_sdk.data.params.TippingConfig
import com.melvavik.payment_ui_sdk.data.result.PaymentResult
import com.melvavik.payment_ui_sdk.data.result.PrintResult
import com.melvavik.payment_ui_sdk.data.result.ReceiptInfo
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.core.PrintActivity
import com.melvavik.payment_ui_sdk.screens.core.ViewReceiptActivity
import com.melvavik.payment_ui_sdk.screens.receipt.views.ReceiptContainerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * The payment UI SDK's public flows as a host app runs them: the Application has called
 * YocoSDK.initialise, the merchant is configured, and each public call starts its activity, which
 * is then run as Android would run it, against the API stand-in.
 */
// A sandbox of its own (the extra instrumented package only sets it apart): the SDK singletons then start
// with this class's merchant, as in a fresh app process.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.facebook.react.common"])
class PaymentUiFlowsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = PaymentUiTestSupport.ensureStarted()
    }

    @After
    fun releaseCharge() {
        // A failed flow must not leave the in-progress guard set for the next test.
        YocoSDK.clearParameters()
    }

    private fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun id(prefix: String) = "$prefix-${UUID.randomUUID()}"

    /** Puts an approved card charge on the payments API, as a reader's charge would. */
    private fun approvedCardCharge(merchantId: String, clientTransactionId: String, amountInCents: Long) {
        val connection = URL(server.baseUrl() + "/v2/charges").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("X-MerchantId", merchantId)
        connection.setRequestProperty("X-TransactionToken", "test-seed-token")
        // The body describes a card payment with fixed card data. The client id and amount come
        // from the arguments, and the currency is fixed.
        connection.outputStream.use {
            it.write(
                ("{\"clientTransactionId\":\"$clientTransactionId\",\"amountInCents\":$amountInCents,\"currency\":\"ZAR\"," +
                    "\"paymentMethodInfo\":{\"paymentMethod\":\"card\",\"cardInfo\":{\"transactionData\":" +
                    "{\"pan\":\"4111111111111111\",\"expiryDate\":\"2812\"}}}}").toByteArray()
            )
        }
        // Any status other than 200 fails the test here, before the lookups that depend on the
        // charge run.
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }

    @Test
    fun cashChargeFinishesWithItsPaymentResult() {
        configure()
        val host = host()
        val clientId = id("cash")

        val returned = InternalYocoSDK.charge(
            context = host, amountInCents = 2150, paymentType = PaymentType.CASH, currency = SupportedCurrency.ZAR,
            printerConfig = PrinterConfig(), params = null, clientTransactionId = clientId
        )

        // The call returned the client id it was given and started PaymentActivity with request
        // code 101.
        assertEquals(clientId, returned)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(101, started.requestCode)
        assertEquals(PaymentActivity::class.java.name, started.intent.component?.className)

        val payment = Robolectric.buildActivity(PaymentActivity::class.java, started.intent).setup().get()
        // A cash charge needs no input, so the flow finishes by itself.
        waitFor("the cash flow to finish") { payment.isFinishing }

        assertEquals(1, resultCode(payment))
        val result = shadowOf(payment).resultIntent.getSerializableExtra("TX_RESULT") as PaymentResult
        assertEquals(clientId, result.clientTransactionId)
        assertEquals(2150L, result.amountInCents)
        // With no tip, the final amount equals the 2,150 charged.
        assertEquals(2150L, result.finalAmountInCents)
        assertEquals(PaymentType.CASH, result.paymentType)
        assertNull(result.errorMessage)
        // Finishing released the charge, so the next one can start.
        assertNull(YocoSDK.clientTransactionId)
    }

    /**
     * A QR charge from the public call to its complete screen: the QR screen shows the code the
     * payments API issued, and the stand-in's customer pays on the second status lookup.
     */
    private fun qrChargeToCompleteScreen(clientId: String, amountInCents: Long): PaymentActivity {
        val host = host()
        InternalYocoSDK.charge(
            context = host, amountInCents = amountInCents, paymentType = PaymentType.QR, currency = SupportedCurrency.ZAR,
            printerConfig = PrinterConfig(), params = null, clientTransactionId = clientId
        )
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(101, started.requestCode)
        // The stand-in answers at once, so the QR screen can be gone again by the time the test
        // looks: the screens and the code on the QR screen are recorded as the flow moves on.
        val controller = Robolectric.buildActivity(PaymentActivity::class.java, started.intent).create()
        val payment = controller.get()
        val screens = mutableListOf<Int>()
        var shownCode: String? = null
        (payment.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment).navController
            .addOnDestinationChangedListener { _, destination, _ ->
                payment.findViewById<TextView>(R.id.code)?.text?.toString()?.takeIf { it.isNotEmpty() }?.let { shownCode = it }
                screens += destination.id
            }
        // Completes the same lifecycle steps that setup() runs, now with the listener in place.
        controller.start().postCreate(null).resume().visible()

        waitFor("the complete screen") { currentScreen(payment, R.id.navHost) == R.id.transaction_complete }
        // The QR info screen must come before the complete screen; indexOf gives -1 for a screen
        // that never showed, which fails the range check.
        assertTrue(screens.indexOf(R.id.transaction_qr_info) in 0 until screens.indexOf(R.id.transaction_complete))
        // The stored charge is found by an id that contains the client id; the result's id is
        // checked the same way below.
        val charge = server.store().charges().single { it.clientTransactionId.contains(clientId) }
        assertEquals(amountInCents, charge.amountInCents)
        assertEquals("masterpass", charge.paymentMethod)
        assertEquals(charge.qrCode, shownCode)
        // Confirmation can come after the complete screen shows, so the test waits for it
        // separately.
        waitFor("the charge to be confirmed") { charge.chargeResult == "approved_confirmed" }
        return payment
    }

    @Test
    fun qrChargeShowsItsCodeAndFinishesWithItsPaymentResult() {
        configure()
        val clientId = id("qr")
        val payment = qrChargeToCompleteScreen(clientId, 3000)

        // Done on the complete screen finishes the flow with result code 1 and the payment result.
        payment.findViewById<View>(R.id.done_button)!!.performClick()

        assertTrue(payment.isFinishing)
        assertEquals(1, resultCode(payment))
        val result = shadowOf(payment).resultIntent.getSerializableExtra("TX_RESULT") as PaymentResult
        assertTrue(result.clientTransactionId.contains(clientId))
        assertEquals(3000L, result.amountInCents)
        assertEquals(PaymentType.QR, result.paymentType)
        assertNull(result.errorMessage)
    }

    @Test
    fun getPaymentResultLooksUpTheLastCharge() {
        configure()
        val clientId = id("lookup")
        // Runs a QR charge to the end first, so the lookup has a finished charge to find by its
        // stored id.
        qrChargeToCompleteScreen(clientId, 1234).findViewById<View>(R.id.done_button)!!.performClick()
        val charged = server.store().charges().single { it.clientTransactionId.contains(clientId) }

        var code: Int? = null
        var result: PaymentResult? = null
        // The lookup answers through its callback; waitFor polls until the callback has set code.
        YocoSDK.getPaymentResult(charged.clientTransactionId) { c, r, _ -> code = c; result = r }
        waitFor("the lookup") { code != null }

        assertEquals(1, code)
        assertEquals(charged.clientTransactionId, result!!.clientTransactionId)
        assertEquals(1234L, result!!.amountInCents)
        assertEquals(charged.transactionId, result!!.transactionId)
    }

    @Test
    fun getPaymentResultReportsAnUnknownCharge() {
        configure()
        qrChargeToCompleteScreen(id("before-lookup"), 500).findViewById<View>(R.id.done_button)!!.performClick()

        var code: Int? = null
        var result: PaymentResult? = null
        // An id that no charge was made with comes back with code 11 and no result.
        InternalYocoSDK.getPaymentResult(id("nowhere")) { c, r, _ -> code = c; result = r }
        waitFor("the lookup") { code != null }

        assertEquals(11, code)
        assertNull(result)
    }

    @Test
    fun fetchedHtmlReceiptIsShownByViewReceipt() {
        // Here the merchant id that configure returns is kept, because approvedCardCharge needs
        // it.
        val merchantId = configure()
        val clientId = id("receipt")
        approvedCardCharge(merchantId, clientId, 4500)
        val transactionId = server.store().charge(clientId).transactionId

        var html: String? = null
        var error: String? = null
        YocoSDK.fetchHtmlReceipt(app, transactionId) { h, e -> html = h; error = e }
        // Either callback argument ends the wait; the test then expects html and no error.
        waitFor("the receipt") { html != null || error != null }
        assertNull(error)
        assertTrue(html!!.contains(transactionId))
        assertTrue(html!!.contains(clientId))

        val host = host()
        YocoSDK.viewReceipt(host, html!!)
        val started = shadowOf(host).nextStartedActivityForResult
        // viewReceipt starts ViewReceiptActivity with request code 1.
        assertEquals(1, started.requestCode)
        assertEquals(ViewReceiptActivity::class.java.name, started.intent.component?.className)
        val view = Robolectric.buildActivity(ViewReceiptActivity::class.java, started.intent).setup().get()
        PaymentUiTestSupport.idle()

        val webView = findWebView(view.window.decorView)
        assertNotNull(webView)
        // The web view is loaded with base64 data, which decodes back to exactly the fetched html.
        val loaded = shadowOf(webView).lastLoadData
        assertEquals("base64", loaded.encoding)
        assertEquals(html, String(Base64.decode(loaded.data, Base64.DEFAULT)))
    }

    @Test
    fun viewingAReceiptThatCannotBeFetchedReportsOnlyTheError() {
        configure()
        val states = mutableListOf<ReceiptState>()
        // Fetches the receipt for an id that no transaction has, collecting each progress state
        // the delegate reports.
        DefaultReceiptDelegate().viewReceipt(host(), id("no-such-transaction")) { states += it }
        waitFor("the receipt error") { states.any { it is ReceiptState.Error } }

        // The collected states serve as the failure message, and no Complete may appear among
        // them.
        assertTrue(states.toString(), states.none { it is ReceiptState.Complete })
    }

    @Test
    fun printLooksUpTheReceiptAndReportsTheMissingPrinter() {
        val merchantId = configure()
        val clientId = id("print")
        approvedCardCharge(merchantId, clientId, 800)
        val host = host()

        // The print carries the client id of the charge just posted and an 8 by 4 bitmap.
        YocoSDK.print(
            host,
            PrintParameters(
                "print-request", clientId, PrinterConfig(), MerchantInfo("m1", "Shop", "021", "Main Road"),
                TransactionType.GOODS, Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), null
            ),
            null
        )
        val started = shadowOf(host).nextStartedActivityForResult
        // print starts PrintActivity with request code 105.
        assertEquals(105, started.requestCode)
        assertEquals(PrintActivity::class.java.name, started.intent.component?.className)
        val print = Robolectric.buildActivity(PrintActivity::class.java, started.intent).setup().get()

        // No reader with a printer is connected, so the print ends on the print error screen.
        waitFor("the print error screen") { currentScreen(print, R.id.printHost) == R.id.print_error }
        assertEquals(
            app.getString(R.string.printErrors_print_error_title),
            print.findViewById<TextView>(R.id.title)!!.text.toString()
        )
        assertTrue(server.store().exchanges().any { it.method == "GET" && it.path.contains(clientId) && it.status == 200 })

        // Cancelled, the print's result, which holds its parameters and signature, goes back to the caller as a parcel.
        print.findViewById<View>(R.id.cancel_button)!!.performClick()
        // Writing the result intent to a parcel throws if any of its extras cannot be written, so
        // this line is the check; the parcel is then recycled.
        Parcel.obtain().apply { shadowOf(print).resultIntent.writeToParcel(this, 0) }.recycle()
    }

    @Test
    fun printReceiptAfterThePaymentScreenClosedPrintsTheReceiptInfoItIsGiven() {
        configure()
        val receipt = ReceiptInfo(
            800, 0, 800, PaymentType.CARD, "APPROVED", null, "VISA", null, "123456", null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, "ZAR"
        )
        var printed: PrintResult? = null
        // printReceipt reports through its callback, not through a result intent, so the test
        // waits until printed is set.
        YocoSDK.printReceipt(
            host(),
            PrintParameters("receipt-request", id("receipt"), PrinterConfig(), MerchantInfo("m1", "Shop", "021", "Main Road"), TransactionType.GOODS, null, null),
            receipt
        ) { printed = it }

        // No reader with a printer is connected, so the print ends with that error.
        waitFor("the print result") { printed != null }
        assertEquals(false, printed!!.completed)
        assertEquals(app.getString(R.string.printErrors_print_error_no_device), printed!!.errorMessage)
    }

    @Test
    fun anAutoPrintReceiptPrintsOnceEachTimeItIsShown() {
        configure()
        // Only the charge is opened here, with auto-print on; its payment activity is never built.
        InternalYocoSDK.charge(
            context = host(), amountInCents = 900, paymentType = PaymentType.CARD, currency = SupportedCurrency.ZAR,
            printerConfig = PrinterConfig(autoPrint = true), params = null, clientTransactionId = id("auto-print")
        )
        var prints = 0
        // Counts printReceipt calls; the other receipt kinds do nothing.
        val printing = object : ReceiptDelegate {
            override fun supportedReceiptTypes() = listOf(SupportedReceiptType.PRINT)
            override fun sendEmailReceipt(context: Context, address: String, paymentResult: PaymentResult, progress: (ReceiptState) -> Unit) {}
            override fun sendSMSReceipt(context: Context, phoneNumber: String, paymentResult: PaymentResult, progress: (ReceiptState) -> Unit) {}
            override fun printReceipt(printOnDevice: Boolean, message: String?, paymentResult: PaymentResult, progress: (ReceiptState) -> Unit) {
                prints++
            }
        }
        val handler = object : ReceiptContainerView.ReceiptButtonHandler {
            override fun onButtonClicked(type: SupportedReceiptType) {}
        }
        // Bound here, but not attached to any window until setContentView.
        val receipt = ReceiptContainerView(app, Robolectric.buildAttributeSet().build()).apply { bind(true, printing, handler, null) }
        val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Each print waits for the printer's answer (none is connected); a second print would come with the same answer.
        fun printsAfterTheAnswer(expected: Int): Int {
            waitFor("the printer's answer") { prints >= expected }
            // Idling after the wait lets any extra print happen before the count is read.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return prints
        }

        screen.setContentView(receipt)
        // Attaching the receipt view prints once.
        assertEquals(1, printsAfterTheAnswer(1))
        // Replacing it with a plain view detaches the receipt; attaching it again prints a second
        // time and no more.
        screen.setContentView(View(screen))
        screen.setContentView(receipt)
        assertEquals(2, printsAfterTheAnswer(2))
    }

    /**
     * Searches the view tree depth first and returns the first WebView met in child order, or null
     * if there is none.
     */
    private fun findWebView(view: android.view.View): WebView? {
        if (view is WebView) return view
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) findWebView(view.getChildAt(i))?.let { return it }
        }
        return null
    }
}
