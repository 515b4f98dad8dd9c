package com.melvavik.ono.android

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.reactmodules.JsHost
import com.melvavik.reactmodules.TerminalBridge
import com.melvavik.reactmodules.await
import com.miurasystems.miuralibrary.MpiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A sandbox of its own (its own instrumented packages), so the app starts here as in a fresh
// process and the SDK's Bluetooth receivers sit on this test's Application.
/** A Miura reader paired over Bluetooth, connected through OnoSDK, and a chip card paid on it. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.miurasystems.miuralibrary"])
class MiuraCardTransactionTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun pointApisAtStandIn() {
            JsHost.server
        }
    }

    private val address = "00:11:22:AA:BB:02"
    private val host = ReaderHost(address, "yoco-pro-123456")

    @After
    fun tearDown() = host.release()

    private fun charge(amountInCents: Long, clientTransactionId: String): Transaction {
        OnoSDK.startTransaction(amountInCents, clientTransactionId, "ZAR", TransactionInitiator("test", null))
        host.await("the transaction to end") { host.completed.any { it.clientTransactionId == clientTransactionId } }
        return host.completed.last { it.clientTransactionId == clientTransactionId }
    }

    @Test
    fun aPairedMiuraIsFoundConnectedAndTakesAnApprovalADeclineAndAnApproval() {
        val terminal = host.findAndConnect()
        assertEquals(Manufacturer.MIURA, terminal.manufacturer)
        assertEquals("123456", terminal.serialNumber)

        val transaction = charge(2222L, "miura-card-1")
        assertEquals(transaction.transactionError.toString(), TransactionState.APPROVED, transaction.state)
        assertEquals(PresentationMode.CHIP, transaction.type)
        val charge = JsHost.server.store().charge("miura-card-1")
        assertEquals(2222L, charge.amountInCents)
        assertEquals("00", charge.isoResponseCode)

        // The switch declines an amount ending in 51; the reader then takes the next card.
        assertEquals(TransactionState.DECLINED, charge(3151L, "miura-card-2").state)
        val next = charge(4444L, "miura-card-3")
        assertEquals(next.transactionError.toString(), TransactionState.APPROVED, next.state)
    }
}

/** A tip the cardholder types on a connected Miura, asked for through TerminalBridge. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.miurasystems.miuralibrary", "com.miurasystems.tip"])
class MiuraTipTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun pointApisAtStandIn() {
            JsHost.server
        }
    }

    private val host = ReaderHost("00:11:22:AA:BB:03", "yoco-pro-654321")

    @After
    fun tearDown() = host.release()

    @Test
    fun theTipTheCardholderTypesReachesJsAsTipEntered() {
        host.findAndConnect()
        val events = host.toBridges()
        MpiClient.cardholderTipKeys = "1550"

        JsHost.module<TerminalBridge>("TerminalBridge").askForTip(4000.0, "ZAR")

        assertEquals(1550, events.await("tipEntered", 30_000))
    }
}
