/*
 * Runs the payment UI's Bluetooth reader flows end to end under Robolectric. A ReaderHost stands
 * in for the reader and JsHost for the API. Each test plays the host app: it starts a flow through
 * the public SDK call, then drives the started activity built from the intent the host's shadow
 * recorded. ReaderFlows holds the shared reader, sign-in and cleanup, and each of the two
 * subclasses gets a sandbox of its own through different instrumented packages.
 */
package com.melvavik.payment_ui_sdk

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.view.View
import com.melvavik.ono.android.ReaderHost
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.currentScreen
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.resultCode
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.waitFor
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import com.melvavik.payment_ui_sdk.data.enums.SupportedCurrency
import com.melvavik.payment_ui_sdk.data.params.PrinterConfig
import com.melvavik.payment_ui_sdk.data.result.PaymentResult
import com.melvavik.payment_ui_sdk.screens.core.PairingActivity
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.reactmodules.JsHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * The payment UI's reader flows with a simulated QPOS reader paired over Bluetooth. Each flow's
 * class has a sandbox of its own (its own instrumented packages), so the app starts as in a fresh
 * process with no reader connected, and the SDK's Bluetooth receivers sit on its Application.
 */
internal abstract class ReaderFlows {
    companion object {
        @BeforeClass
        @JvmStatic
        fun pointApisAtStandIn() {
            // Only touches JsHost.server, once per class, so whatever its access sets up is in
            // place before any test talks to the API.
            JsHost.server
        }
    }

    protected val address = "00:11:22:AA:BB:08"
    protected val reader = ReaderHost(address, "yoco-go-8765432")

    @After
    fun tearDown() {
        // As an @After method this runs after every test, passed or failed, so an open call or a
        // held reader does not carry into the next test.
        YocoSDK.clearParameters()
        reader.release()
    }

    /**
     * A plain activity acting as the host app; its shadow records the activities it starts for
     * result.
     */
    protected fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Configures the payment UI with the merchant the reader host signed in. */
    protected fun configure() {
        // signIn returns the token first and the merchant id second.
        val (token, merchantId) = PaymentUiTestSupport.signIn("reader@shop.example", "pw", "reader-app-secret")
        PaymentUiTestSupport.configure(token, merchantId)
    }
}

/** Pairing a reader through the pairing flow (YocoSDK.pairTerminal). */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dspread.xpos", "com.dspread"])
internal class CardFlowsTest : ReaderFlows() {
    @Test
    fun pairingFlowFindsAndConnectsTheReader() {
        configure()
        val host = host()

        // The call starts PairingActivity for result through the host. Robolectric does not launch
        // it, so the test builds it from the recorded intent with request code 104.
        YocoSDK.pairTerminal(host, null, null)

        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(104, started.requestCode)
        assertEquals(PairingActivity::class.java.name, started.intent.component?.className)
        val pairing = Robolectric.buildActivity(PairingActivity::class.java, started.intent).setup().get()
        // The user goes through the screens as they come: picks the reader type, says it is on,
        // and pairs the reader the search lists (the reader is nearby: discovery keeps reporting it).
        val screens = mutableListOf<Int>()
        // Counts polls on the list screen. The found broadcast goes out on the first poll and on
        // every 25th poll after it (0, 25, 50 and so on), and pair is pressed on every poll.
        var ticks = 0
        waitFor("the connected screen") {
            val screen = currentScreen(pairing, R.id.terminalNavHost)!!
            // Only changes of screen are appended, so a screen that is polled many times is
            // recorded once.
            if (screens.lastOrNull() != screen) screens += screen
            when (screen) {
                R.id.terminal_select -> pairing.findViewById<View>(R.id.terminal_select_button)!!.performClick()
                R.id.terminal_on_info -> pairing.findViewById<View>(R.id.card_machine_on_button)!!.performClick()
                R.id.terminal_list -> {
                    if (ticks++ % 25 == 0) {
                        JsHost.app.sendBroadcast(
                            Intent(BluetoothDevice.ACTION_FOUND)
                                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(address))
                        )
                    }
                    pairing.findViewById<View>(R.id.pair_button)!!.performClick()
                }
            }
            screen == R.id.terminal_connected
        }
        // Leading splash entries are dropped, because the flow may show the splash screen before
        // the steps the user walks through.
        assertEquals(
            listOf(R.id.terminal_select, R.id.terminal_on_info, R.id.terminal_list, R.id.terminal_connect, R.id.terminal_connected),
            screens.dropWhile { it == R.id.splash }
        )

        pairing.finish()
        assertEquals(Activity.RESULT_OK, resultCode(pairing))
        // Finishing returned RESULT_OK with an intent holding the reader's address, its serial
        // number and the connected flag. The serial number is expected to be the digits that end
        // the reader's name.
        val result = shadowOf(pairing).resultIntent
        assertEquals(address, result.getStringExtra("address"))
        assertEquals("8765432", result.getStringExtra("serialNumber"))
        assertTrue(result.getBooleanExtra("connected", false))
    }
}

/** A card charge through the payment flow on a connected reader. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dspread.xpos", "com.dspread.charge"])
internal class CardChargeFlowTest : ReaderFlows() {
    @Test
    fun cardChargeOnTheReaderFinishesWithItsPaymentResult() {
        configure()
        // The reader is found and connected before the charge, so the payment flow starts with it
        // already connected.
        reader.findAndConnect()
        val host = host()

        val clientId = InternalYocoSDK.charge(
            context = host, amountInCents = 4200, paymentType = PaymentType.CARD, currency = SupportedCurrency.ZAR,
            printerConfig = PrinterConfig(), params = null, clientTransactionId = "ui-card-1"
        )

        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(101, started.requestCode)
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, started.intent).setup().get()
        // The card run on the simulated reader gets a longer wait than the other flows pass to
        // waitFor.
        waitFor("the complete screen", 60_000) { currentScreen(payment, R.id.navHost) == R.id.transaction_complete }
        payment.findViewById<View>(R.id.done_button)!!.performClick()

        assertTrue(payment.isFinishing)
        // Done on the complete screen finishes the flow with result code 1 and the payment result
        // under TX_RESULT.
        assertEquals(1, resultCode(payment))
        val result = shadowOf(payment).resultIntent.getSerializableExtra("TX_RESULT") as PaymentResult
        assertEquals(clientId, result.clientTransactionId)
        assertEquals(4200L, result.amountInCents)
        assertEquals(PaymentType.CARD, result.paymentType)
        assertNull(result.errorMessage)
        val charge = JsHost.server.store().charge(clientId)
        assertEquals(4200L, charge.amountInCents)
        assertEquals("00", charge.isoResponseCode)
    }
}
