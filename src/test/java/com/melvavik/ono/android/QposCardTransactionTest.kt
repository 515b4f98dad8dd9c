package com.melvavik.ono.android

import android.location.LocationManager
import com.dspread.xpos.SimulatedQposCard
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.reactmodules.JsHost
import com.melvavik.reactmodules.OnoSDKBridge
import com.melvavik.reactmodules.await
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

/** A connected QPOS with the app open: OnoSDKBridge starts a headless charge, and JS hears TransactionBridge's events. */
internal abstract class QposJsCharge {
    companion object {
        @BeforeClass
        @JvmStatic
        fun pointApisAtStandIn() {
            JsHost.server
        }
    }

    protected val host = ReaderHost("00:11:22:AA:BB:04", "yoco-go-3456789")
    protected val ono: OnoSDKBridge get() = JsHost.module("OnoSDKBridge")

    @After
    fun tearDown() = host.release()

    /** Connects the reader, opens the app and starts the charge; the JS events from the start. */
    protected fun startCharge(amountInCents: Double, clientTransactionId: String): MutableList<Pair<String, Any?>> {
        host.findAndConnect()
        shadowOf(JsHost.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Robolectric.buildActivity(BaseMainActivity::class.java).setup()
        val events = host.toBridges()
        ono.startTransaction(amountInCents, clientTransactionId, "ZAR", PromiseImpl())
        return events
    }

    /** Waits for a transactionUpdated in this state; its payload. */
    protected fun MutableList<Pair<String, Any?>>.awaitUpdate(state: String): ReadableMap {
        val inState = { firstOrNull { it.first == "transactionUpdated" && (it.second as ReadableMap).getString("state") == state } }
        host.await("a transaction in $state") { inState() != null }
        return inState()!!.second as ReadableMap
    }
}

/** A card with two applications: the reader asks which, JS picks one, and the charge is made in it. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dspread.xpos", "com.dspread.emv"])
internal class QposEmvChoiceTest : QposJsCharge() {
    @Test
    fun theApplicationChosenInJsIsTheOneCharged() {
        SimulatedQposCard.applications = linkedMapOf("A0000000031010" to "VISA CREDIT", "A0000000032010" to "VISA ELECTRON")
        val events = startCharge(2500.0, "qpos-emv-1")

        val apps = events.awaitUpdate("SELECT_EMV_APP").getArray("availableApplications")!!
        assertEquals(listOf("VISA CREDIT", "VISA ELECTRON"), (0 until apps.size()).map { apps.getMap(it)!!.getString("applicationName") })
        ono.emvApplicationSelected(apps.getMap(1)!!.getInt("applicationIdentifier"))

        assertEquals("APPROVED", (events.await("transactionCompleted", 30_000) as ReadableMap).getString("state"))
        val charge = JsHost.server.store().charge("qpos-emv-1")
        assertEquals("A0000000032010", charge.applicationId)
        assertEquals("VISA ELECTRON", charge.applicationName)
    }
}

/** A card that verifies the cardholder by signature: the charge waits for it, and JS hands it over. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dspread.xpos", "com.dspread.signature"])
internal class QposSignatureTest : QposJsCharge() {
    @Test
    fun theSignatureFromJsCompletesTheChargeAndReachesTheApi() {
        SimulatedQposCard.cvmCode = 0x1E
        val events = startCharge(2600.0, "qpos-sig-1")

        events.awaitUpdate("SIGNATURE_REQUIRED")
        ono.transactionSignature("iVBORw0KGgo=", "image/png", "base64")

        assertEquals("APPROVED", (events.await("transactionCompleted", 30_000) as ReadableMap).getString("state"))
        assertEquals("data:image/png;base64,iVBORw0KGgo=", JsHost.server.store().charge("qpos-sig-1").signature)
    }
}
