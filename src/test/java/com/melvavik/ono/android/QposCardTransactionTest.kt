package com.melvavik.ono.android

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.reactmodules.JsHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A sandbox of its own (its own instrumented packages), so the app starts here as in a fresh
// process and the SDK's Bluetooth receivers sit on this test's Application.
/** A QPOS reader paired over Bluetooth, connected through OnoSDK, and a chip card paid on it; it has no printer. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dspread.xpos"])
class QposCardTransactionTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun pointApisAtStandIn() {
            JsHost.server
        }
    }

    private val address = "00:11:22:AA:BB:01"
    private val host = ReaderHost(address, "yoco-go-2345678")

    @After
    fun tearDown() = host.release()

    @Test
    fun aPairedQposIsFoundConnectedTakesAnApprovedChipPaymentAndHasNoPrinter() {
        val terminal = host.findAndConnect()
        assertEquals(Manufacturer.DSPREAD, terminal.manufacturer)
        assertEquals("2345678", terminal.serialNumber)

        OnoSDK.startTransaction(2500L, "qpos-card-1", "ZAR", TransactionInitiator("test", null))
        host.await("the transaction to end") { host.completed.any { it.clientTransactionId == "qpos-card-1" } }

        val transaction = host.completed.last { it.clientTransactionId == "qpos-card-1" }
        assertEquals(transaction.transactionError.toString(), TransactionState.APPROVED, transaction.state)
        assertEquals(PresentationMode.CHIP, transaction.type)
        val charge = JsHost.server.store().charge("qpos-card-1")
        assertEquals(2500L, charge.amountInCents)
        assertEquals("00", charge.isoResponseCode)

        // The QPOS has no printer, so the SDK answers that none is available.
        var available: Boolean? = null
        YocoSDK.isPrinterAvailable { isAvailable, _ -> available = isAvailable }
        host.await("the printer's availability") { available != null }
        assertEquals(false, available)
    }
}
