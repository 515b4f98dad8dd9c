/*
 * Tests the OnoSDKBridge module and the events the transaction bridge emits, with a real launcher
 * activity. Each test grants permissions, enables GPS, starts BaseMainActivity, takes the module
 * and begins recording device events, and the activity is destroyed afterwards. The terminal
 * config is read straight from the transaction state machine in the shared SDK store, so tests see
 * what the bridge applied.
 */
package com.melvavik.reactmodules

import android.location.LocationManager
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.modules.terminal.models.TerminalConfig
import com.melvavik.ono.common.modules.transaction.TransactionStateMachine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import za.co.melvavik.BaseMainActivity

/** OnoSDKBridge as JS calls it, with TransactionBridge's events: a transaction without the UI, terminal config, current state. */
@RunWith(RobolectricTestRunner::class)
class OnoSDKBridgeModuleTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun pointApisAtStandIn() {
            JsHost.server
        }
    }

    private lateinit var main: ActivityController<BaseMainActivity>
    private lateinit var ono: OnoSDKBridge
    private lateinit var events: MutableList<Pair<String, Any?>>

    @Before
    fun openApp() {
        JsHost.grantPermissions()
        shadowOf(JsHost.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        main = Robolectric.buildActivity(BaseMainActivity::class.java).setup()
        ono = JsHost.module("OnoSDKBridge")
        // events() records only what is emitted after this call, so events from the activity's
        // start are not in the list.
        events = JsHost.events()
    }

    @After
    fun closeApp() {
        main.destroy()
    }

    /**
     * Reads the config the state machine currently holds, which the setTerminalConfig calls below
     * either replace or leave alone.
     */
    private fun terminalConfig() = TransactionStateMachine.getCurrentState(OnoSDK.store()).terminalConfig

    @Test
    fun aTransactionWithoutAMerchantStartsThenEndsInError() {
        val terminal: TerminalBridge = JsHost.module("TerminalBridge")
        terminal.connectTerminal("00:11:22:33:44:77", "DATECS", true)
        // No reader module answers in tests, so the test reports the reader as connected itself.
        JsHost.readerConnected()
        // With the merchant details cleared, the transaction is expected to fail with "Null
        // merchant id".
        ono.clearOnoMerchantDetails()
        val promise = PromiseImpl()

        // The amount 1999.9 is passed in, and the first update below reports 1999.0 in
        // amountInCents, so the fraction is dropped.
        ono.startTransaction(1999.9, "core-tx-7", "ZAR", promise)

        val completed = events.await("transactionCompleted") as ReadableMap
        // The promise resolves even though the transaction ends in ERROR, so resolution does not
        // mean success.
        assertTrue(promise.isResolved)
        // The earliest transactionUpdated event is the starting one, in state GET_ONO_STATUS, with
        // "ZAR" reported as "R".
        val starting = events.first { it.first == "transactionUpdated" }.second as ReadableMap
        assertEquals("core-tx-7", starting.getString("clientTransactionId"))
        assertEquals("GET_ONO_STATUS", starting.getString("state"))
        assertEquals(1999.0, starting.getDouble("amountInCents"), 0.0)
        assertEquals("R", starting.getString("currency"))
        assertEquals("core-tx-7", completed.getString("clientTransactionId"))
        assertEquals("ERROR", completed.getString("state"))
        assertEquals("Null merchant id", completed.getString("description"))
        assertTrue(completed.getBoolean("isCompleted"))
        // Disconnecting and reporting the reader gone leaves the shared store without a connected
        // reader.
        terminal.disconnectTerminal()
        JsHost.readerDisconnected()
    }

    @Test
    fun aCompleteTerminalConfigIsAppliedAndAnIncompleteOrUnknownOneIsDropped() {
        // The doubles 2.9, 30.5 and 50000.0 are applied as 2L, 30L and 50000L, dropping the
        // fraction, and the JS map becomes a Kotlin map.
        ono.setTerminalConfig("miura", 60, false, true, 2.9, 30.5, 90, 3, true, 1, 50000.0, JavaOnlyMap.of("beep", "short"))
        val applied = TerminalConfig(60, false, true, 2L, 30L, 90, 3, true, 1, 50000L, mapOf("beep" to "short"))
        assertEquals(applied, terminalConfig())

        // A call with nulls among its arguments, and then one with the manufacturer "acme", must
        // both leave the earlier config in place.
        ono.setTerminalConfig("miura", 61, null, true, 2.0, 30.0, 90, 3, true, 1, null, null)
        ono.setTerminalConfig("acme", 62, false, true, 2.0, 30.0, 90, 3, true, 1, null, null)
        assertEquals(applied, terminalConfig())
    }

    @Test
    fun currentStateIsSentToEveryListener() {
        ono.retrieveCurrentState()
        // Waiting for transactionUpdated gives the other listeners' events time to arrive.
        // containsAll ignores order and any extra events.
        events.await("transactionUpdated")

        val names = events.map { it.first }
        assertTrue(names.toString(), names.containsAll(listOf(
            "bluetoothStatusUpdated", "foundTerminalsUpdated", "currentTerminalUpdated",
            "updateConnectingToAnyAvailableTerminal", "transactionUpdated",
        )))
    }
}
