package com.melvavik.ono.android

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.reactmodules.JsHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A sandbox of its own (its own instrumented packages), so the app starts here as in a fresh
// process and the SDK's Bluetooth receivers sit on this test's Application.
/** A Datecs Neo paired over Bluetooth, connected through OnoSDK over BLE, and a chip card paid on it. */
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
    fun aPairedNeoIsFoundConnectedAndTakesAnApprovedChipPayment() {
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
    }
}
