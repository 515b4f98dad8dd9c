/*
 * Drives TerminalBridge through a started BaseMainActivity, with permissions granted before the
 * activity starts. It reads the emitted events from JsHost's list, waiting for each named event
 * with await. A connect request without an address, or with an unknown manufacturer, reports
 * startingConnectionErrorOccurred. A valid request reports the reader in foundTerminalsUpdated and
 * then as CONNECTING in currentTerminalUpdated. Disconnecting reports DISCONNECTING.
 */
package com.melvavik.reactmodules

import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import za.co.melvavik.BaseMainActivity

/** TerminalBridge as JS calls it, and the terminal events the core reports through it. */
@RunWith(RobolectricTestRunner::class)
class TerminalBridgeModuleTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun pointApisAtStandIn() {
            JsHost.server
        }
    }

    private lateinit var main: ActivityController<BaseMainActivity>
    private lateinit var terminal: TerminalBridge
    private lateinit var events: MutableList<Pair<String, Any?>>

    @Before
    fun openApp() {
        JsHost.grantPermissions()
        main = Robolectric.buildActivity(BaseMainActivity::class.java).setup()
        terminal = JsHost.module("TerminalBridge")
        events = JsHost.events()
    }

    @After
    fun closeApp() {
        main.destroy()
    }

    @Test
    fun aConnectRequestWithoutAddressOrWithAnUnknownMakerReportsAStartingError() {
        // The message echoes the missing address as the text null.
        terminal.pairTerminal(null, "MIURA", false)
        assertEquals(
            "Address and manufacturer required to connect terminal provided was Manufacturer: MIURA, Address: null",
            events.await("startingConnectionErrorOccurred")
        )
        // Clearing the list makes await find the second error rather than the first.
        events.clear()
        // With an address present and the unknown manufacturer ACME, the message names only the
        // manufacturer.
        terminal.connectTerminal("00:11:22:33:44:66", "ACME", true)
        assertEquals(
            "Manufacturer required to connect terminal provided was Manufacturer: ACME",
            events.await("startingConnectionErrorOccurred")
        )
    }

    @Test
    fun aConnectedReaderIsReportedFoundAndCurrentThenDisconnecting() {
        terminal.connectTerminal("00:11:22:33:44:66", "DATECS", true)

        // foundTerminalsUpdated is a map keyed by terminal address.
        val found = (events.await("foundTerminalsUpdated") as ReadableMap).getMap("00:11:22:33:44:66")!!
        assertEquals("DATECS", found.getString("manufacturer"))
        assertEquals("THRIVE", found.getString("nativeSDK"))
        val current = events.await("currentTerminalUpdated") as ReadableMap
        assertEquals("00:11:22:33:44:66", current.getString("address"))
        // Right after connectTerminal the current terminal is CONNECTING, not yet connected.
        assertEquals("CONNECTING", current.getString("state"))

        events.clear()
        terminal.disconnectTerminal()
        assertEquals("DISCONNECTING", (events.await("currentTerminalUpdated") as ReadableMap).getString("state"))
        // Called only after DISCONNECTING has been seen.
        JsHost.readerDisconnected()
    }
}
