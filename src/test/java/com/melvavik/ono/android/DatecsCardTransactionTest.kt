package com.melvavik.ono.android

import com.facebook.react.bridge.PromiseImpl
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.screens.core.PrintActivity
import com.melvavik.reactmodules.JsHost
import com.melvavik.reactmodules.PaymentsSDK
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import za.co.melvavik.BaseMainActivity

// A sandbox of its own (its own instrumented packages), so the app starts here as in a fresh
// process and the SDK's Bluetooth receivers sit on this test's Application.
/** A Datecs Neo paired over Bluetooth, connected through OnoSDK over BLE, a chip card paid on it and its receipt printed there. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.melvavik.ono.android.datecs"])
class DatecsCardTransactionTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun pointApisAtStandIn() {
            JsHost.server
        }
    }

    private val address = "00:11:22:AA:BB:03"
    private val host = ReaderHost(address, "Neo-3456789")
    private val neo = SimulatedDatecsTerminal(address, "3456789")

    @After
    fun tearDown() = host.release()

    @Test
    fun aPairedNeoIsFoundConnectedTakesAnApprovedChipPaymentAndPrintsItsReceipt() {
        val terminal = host.findAndConnect()
        assertEquals(Manufacturer.DATECS, terminal.manufacturer)
        assertEquals(TerminalModel.NEO, terminal.model)
        assertEquals("3456789", terminal.serialNumber)

        OnoSDK.startTransaction(2500L, "datecs-card-1", "ZAR", TransactionInitiator("test", null))
        host.await("the transaction to end") { host.completed.any { it.clientTransactionId == "datecs-card-1" } }

        val transaction = host.completed.last { it.clientTransactionId == "datecs-card-1" }
        assertEquals(transaction.transactionError.toString(), TransactionState.APPROVED, transaction.state)
        assertEquals(PresentationMode.CHIP, transaction.type)
        val charge = JsHost.server.store().charge("datecs-card-1")
        assertEquals(2500L, charge.amountInCents)
        assertEquals("00", charge.isoResponseCode)
        // The terminal was asked to charge that amount and told the switch's answer.
        assertEquals(listOf("datecs-card-1", "710", "2500"), neo.received.single { it.first == 'C' }.second.take(3))
        assertEquals("00", JSONObject(neo.received.last { it.first == 'N' }.second.single()).getString("isoResponseCode"))

        // The connected Neo's printer is available, and JS's print of that charge prints its receipt there.
        var available: Boolean? = null
        YocoSDK.isPrinterAvailable { ready, _ -> available = ready }
        host.await("the printer status") { available != null }
        assertEquals(true, available)
        val main = Robolectric.buildActivity(BaseMainActivity::class.java).setup()
        JsHost.module<PaymentsSDK>("PaymentsSDK").print("datecs-card-1", "sale", "Shop", "1 Road", "0211234567", PromiseImpl())
        host.await("the print screen") { shadowOf(main.get()).peekNextStartedActivityForResult() != null }
        val started = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(PrintActivity::class.java.name, started.intent.component?.className)
        val print = Robolectric.buildActivity(PrintActivity::class.java, started.intent).setup().get()
        host.await("the receipt to print") { print.isFinishing }
        assertEquals(1, shadowOf(print).resultCode)
        assertEquals(2500L, neo.printed.single().getLong("paidInCents"))
        main.destroy()
    }
}
