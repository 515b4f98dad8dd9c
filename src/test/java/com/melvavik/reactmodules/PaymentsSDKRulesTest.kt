/*
 * Drives PaymentsSDK through a started BaseMainActivity. Each test opens the activity and takes
 * the module and the shared event list from JsHost, then either feeds activity results into the
 * React instance manager or calls configure and enablePrinting directly. The result-code tests go
 * through dismissedWith, which clears the list, sends request code 101 with a PaymentResult extra,
 * and expects exactly one transactionDismissed event. The receipt-type tests read
 * supportedReceiptTypes after configure, so each of them calls configure before enablePrinting.
 * The activity is destroyed after every test.
 */
package com.melvavik.reactmodules

import android.content.Intent
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import com.melvavik.payment_ui_sdk.data.enums.SupportedCurrency
import com.melvavik.payment_ui_sdk.data.enums.SupportedReceiptType
import com.melvavik.payment_ui_sdk.data.result.PaymentResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import za.co.melvavik.BaseMainActivity

/**
 * The rules PaymentsSDK's events rest on: activity result codes to JS result names, and the
 * receipt type names configure accepts, with the printing terminals that add or drop PRINT.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentsSDKRulesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun pointApisAtStandIn() {
            // Reads JsHost.server once, before any test of the class runs, so whatever its first
            // access sets up is in place before the first activity starts.
            JsHost.server
        }
    }

    /**
     * Rebuilt in openApp and destroyed in closeApp, so each test works with its own activity.
     */
    private lateinit var main: ActivityController<BaseMainActivity>
    private lateinit var sdk: PaymentsSDK
    /**
     * Name and payload pairs that JsHost records from emitted events. Tests clear the list before
     * any action whose events they count.
     */
    private lateinit var events: MutableList<Pair<String, Any?>>

    @Before
    fun openApp() {
        // setup() takes the activity through create, start and resume before the module is
        // fetched.
        main = Robolectric.buildActivity(BaseMainActivity::class.java).setup()
        sdk = JsHost.module("PaymentsSDK")
        events = JsHost.events()
    }

    @After
    fun closeApp() {
        main.destroy()
    }

    /**
     * One fixed result whose fields the first test reads back. A tip of 150 on 1000 gives a
     * finalAmountInCents of 1150, and the callbackID in userInfo is expected back inside the
     * event's userInfo.
     */
    private fun paymentResult() = PaymentResult(
        clientTransactionId = "tx-9", amountInCents = 1000, tipInCents = 150, finalAmountInCents = 1150,
        currency = SupportedCurrency.MUR, paymentType = PaymentType.QR, staffMember = null,
        userInfo = mapOf("callbackID" to "cb-9"), receiptInfo = null, transactionId = "sw-9",
    )

    /**
     * Sends a payment result under request code 101 with the given result code. It returns the
     * nested paymentResult map of the one event this must raise; single() fails the test if no
     * event arrives or if more than one does.
     */
    private fun dismissedWith(resultCode: Int): ReadableMap {
        events.clear()
        // The PaymentResult travels under the TX_RESULT extra. Without that extra nothing is
        // emitted, as the second test shows.
        val data = Intent().putExtra("TX_RESULT", paymentResult())
        JsHost.instanceManager.onActivityResult(main.get(), 101, resultCode, data)
        val (name, payload) = events.single()
        assertEquals("transactionDismissed", name)
        return (payload as ReadableMap).getMap("paymentResult")!!
    }

    @Test
    fun paymentResultCodesMapToTheirJsNamesAndAnyOtherToFailure() {
        // Codes 1 to 8 each have their own name. Codes 0 and 9 lie outside that range, and both
        // are expected to map to failure.
        val expected = mapOf(
            1 to "success", 2 to "inProgress", 3 to "failure", 4 to "cancelled", 5 to "permissionDenied",
            6 to "noConnectivity", 7 to "invalidToken", 8 to "bluetoothDisabled", 0 to "failure", 9 to "failure",
        )
        for ((code, name) in expected) {
            // dismissedWith clears the events on each pass, so one code's event can't be mistaken
            // for the previous one.
            assertEquals("code $code", name, dismissedWith(code).getString("result"))
        }
        // The fields are checked once, on a success. The amounts come back as doubles, currency as
        // its name, and paymentType in lower case (QR becomes qr).
        val result = dismissedWith(1)
        assertEquals(1150.0, result.getDouble("finalAmountInCents"), 0.0)
        assertEquals(150.0, result.getDouble("tipInCents"), 0.0)
        assertEquals("MUR", result.getString("currency"))
        assertEquals("qr", result.getString("paymentType"))
        // The clientTransactionId tx-9 surfaces as transactionID; the transactionId sw-9 is not
        // what appears there.
        assertEquals("tx-9", result.getString("transactionID"))
        assertEquals("cb-9", result.getMap("userInfo")!!.getString("callbackID"))
    }

    @Test
    fun aPaymentResultWithoutAResultEmitsNothingAndAPairingResultEmitsTheTerminal() {
        // An Intent without TX_RESULT on request code 101 raises no event, even with result code
        // 1.
        JsHost.instanceManager.onActivityResult(main.get(), 101, 1, Intent())
        assertTrue(events.isEmpty())

        // Request code 104 carries a paired terminal as four string extras.
        val pairing = Intent().putExtra("address", "00:11:22:33:44:55").putExtra("serialNumber", "S-1")
            .putExtra("manufacturer", "DATECS").putExtra("model", "NEO")
        JsHost.instanceManager.onActivityResult(main.get(), 104, 1, pairing)
        val (name, payload) = events.single()
        assertEquals("terminalUpdated", name)
        val terminal = payload as ReadableMap
        assertEquals("S-1", terminal.getString("serialNumber"))
        assertEquals("NEO", terminal.getString("model"))
        // A terminal that has just been paired is reported with connectionError null and connected
        // false.
        assertTrue(terminal.isNull("connectionError"))
        assertFalse(terminal.getBoolean("connected"))
    }

    @Test
    fun configureKeepsKnownReceiptTypeNamesOnly() {
        // Of the six entries, fax, the number 3 and PRINT are dropped. The repeated sms is kept,
        // and the order follows the input.
        sdk.configure("t", "m", JavaOnlyArray.of("sms", "fax", 3, "email", "sms", "PRINT"), null)
        assertEquals(
            listOf(SupportedReceiptType.SMS, SupportedReceiptType.EMAIL, SupportedReceiptType.SMS),
            sdk.supportedReceiptTypes()
        )
    }

    @Test
    fun aPrintingTerminalAddsPrintAndAnyOtherKnownTerminalDropsIt() {
        sdk.configure("t", "m", JavaOnlyArray.of("email"), null)

        // The first two manufacturer and model pairs count as printing terminals. Each one leaves
        // PRINT after EMAIL, and enabling the second does not add PRINT twice.
        sdk.enablePrinting(mapOf("manufacturer" to "NEXGO", "model" to "N86"))
        assertEquals(listOf(SupportedReceiptType.EMAIL, SupportedReceiptType.PRINT), sdk.supportedReceiptTypes())
        sdk.enablePrinting(mapOf("manufacturer" to "DATECS", "model" to "NEO"))
        assertEquals(listOf(SupportedReceiptType.EMAIL, SupportedReceiptType.PRINT), sdk.supportedReceiptTypes())

        // A known terminal that doesn't print removes PRINT again, leaving only what configure
        // set.
        sdk.enablePrinting(mapOf("manufacturer" to "MIURA", "model" to "M010"))
        assertEquals(listOf(SupportedReceiptType.EMAIL), sdk.supportedReceiptTypes())
    }
}
