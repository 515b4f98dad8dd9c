/*
 * Walks MiuraStateMachine through the connect sequence by feeding its state back into
 * consumeAction one action at a time. Each reader report must arrive at its own connection status:
 * it then moves to the next status and emits the next command. The final software report either
 * connects the terminal or starts key injection, depending on the P2PE flags. Reports that arrive
 * out of step are ignored, and failed connections are retried a fixed number of times before
 * failing.
 */
package com.melvavik.ono.common.miura

import com.melvavik.ono.common.localisation.IFormat
import com.melvavik.ono.common.localisation.ITranslate
import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.models.OnoMiuraBatteryStatus
import com.melvavik.ono.common.miura.models.OnoMiuraDeviceCapability
import com.melvavik.ono.common.miura.models.OnoMiuraMPI
import com.melvavik.ono.common.miura.models.OnoMiuraOS
import com.melvavik.ono.common.miura.models.OnoMiuraP2PEStatus
import com.melvavik.ono.common.miura.store.MiuraActions
import com.melvavik.ono.common.miura.store.MiuraCommands
import com.melvavik.ono.common.miura.store.MiuraStateMachine
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.TerminalCommands
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.store.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * Miura's connect steps: each report of the reader is taken only at its step and leads to the
 * next request, until the terminal is connected (or sent to key injection).
 */
class MiuraConnectStepsTest {

    private val terminal = Terminal("00:11:22", "123456", Manufacturer.MIURA, TerminalModel.M010)
    private var state = MiuraStateMachine.initialState
    /**
     * Holds only the most recent consume's actions, so each assert sees only what that step
     * emitted.
     */
    private var emitted: List<Action> = emptyList()

    @Before
    fun setUp() {
        Localise.instantiate(
            object : ITranslate {
                override fun string(key: String, locale: String?, defaultString: String, args: List<Any>?) = defaultString
            },
            object : IFormat {
                override fun currencyAndAmount(amount: Number, locale: String?, currency: OnoCurrency, defaultValue: String) = "$amount"
            },
        )
    }

    /**
     * Keeps the new state for the next call, so the tests chain the steps in order.
     */
    private fun consume(action: Action) {
        val result = MiuraStateMachine.consumeAction(state, action)
        state = result.state
        emitted = result.actions.orEmpty()
    }

    private val status get() = state.connectionData.connectionStatus

    /**
     * The order here is the sequence the state machine requires: capabilities, P2PE status, PED
     * config, battery, then software info.
     */
    private fun connectUntilSoftwareInfo(p2peReady: Boolean) {
        consume(TerminalCommands.ConnectTerminal(terminal))
        assertEquals(MiuraConnectionStatus.CONNECTING, status)
        assertTrue(emitted.any { it is MiuraCommands.ConnectTerminal })

        consume(MiuraActions.TerminalConnected())
        assertEquals(MiuraConnectionStatus.GET_DEVICE_CAPABILITIES, status)
        assertTrue(emitted.any { it is MiuraCommands.GetDeviceCapabilities })

        // The hardware capability "M010-B" is reported as model M010.
        consume(MiuraActions.DeviceCapabilities(listOf(OnoMiuraDeviceCapability("Serial", "123456"), OnoMiuraDeviceCapability("Hardware", "M010-B"))))
        assertEquals(MiuraConnectionStatus.FETCHING_P2PE_STATUS_INFO, status)
        assertTrue(emitted.contains(TerminalActions.ModelUpdated(TerminalModel.M010)))
        assertTrue(emitted.any { it is MiuraCommands.GetP2PEStatusInfo })

        // isInitialised is false in both tests. Only the PIN and card-data flags differ between
        // the connected case and the key-injection case.
        consume(MiuraActions.P2PEStatusInfo(OnoMiuraP2PEStatus(isInitialised = false, isPINReady = p2peReady, isCardDataReady = p2peReady)))
        assertEquals(MiuraConnectionStatus.GET_PED_CONFIG_INFO, status)

        consume(MiuraActions.PEDConfigInfo(mapOf("emv.cfg" to "ONO-9.9.9")))
        assertEquals(MiuraConnectionStatus.GET_BATTERY_STATUS, status)

        consume(MiuraActions.BatteryStatusInfo(OnoMiuraBatteryStatus(chargingStatus = 1, batteryLevel = 80)))
        assertEquals(MiuraConnectionStatus.GET_TERMINAL_SOFTWARE_INFO, status)
        assertTrue(emitted.any { it is MiuraCommands.GetTerminalSoftwareInfo })

        consume(MiuraActions.SoftwareInfo(OnoMiuraOS("M000-OS", "7-15"), OnoMiuraMPI("M000-MPI", "1-58")))
        // The status becomes CONNECTED after the software report, whether or not the keys are
        // ready.
        assertEquals(MiuraConnectionStatus.CONNECTED, status)
    }

    @Test
    fun aReadyReaderIsConnectedAfterTheLastStep() {
        connectUntilSoftwareInfo(p2peReady = true)

        assertTrue(emitted.any { it is TerminalActions.TerminalConnected })
        val info = emitted.filterIsInstance<TerminalActions.TerminalInfoUpdated>().single().info
        // The firmware version is the MPI name, a dash and the MPI version: "M000-MPI" and "1-58"
        // give "M000-MPI-1-58". The battery level of 80 becomes the percentage.
        assertEquals("M000-MPI-1-58", info.firmwareVersion)
        assertEquals(80, info.batteryPercentage)
    }

    @Test
    fun aReaderWithoutKeysIsSentToKeyInjection() {
        connectUntilSoftwareInfo(p2peReady = false)

        // When the PIN and card data are not ready, key injection is started and no
        // terminal-connected action is emitted.
        assertTrue(emitted.any { it is TerminalActions.InitiateRki })
        assertTrue(emitted.none { it is TerminalActions.TerminalConnected })
    }

    @Test
    fun aReportOutOfItsStepIsIgnored() {
        consume(TerminalCommands.ConnectTerminal(terminal))
        consume(MiuraActions.TerminalConnected())

        // A battery report arriving while capabilities are awaited changes neither the status nor
        // the stored battery, and emits nothing.
        consume(MiuraActions.BatteryStatusInfo(OnoMiuraBatteryStatus(0, 50)))

        assertEquals(MiuraConnectionStatus.GET_DEVICE_CAPABILITIES, status)
        assertNull(state.connectionData.batteryStatus)
        assertTrue(emitted.isEmpty())
    }

    @Test
    fun aFailedConnectionIsRetriedUntilTheRetriesAreUsed() {
        consume(TerminalCommands.ConnectTerminal(terminal))

        // Each of the first three failures emits only a new connect command for the same terminal.
        repeat(3) {
            consume(MiuraActions.TerminalConnectionFailed("no answer", isStillPaired = true))
            assertEquals(listOf(MiuraCommands.ConnectTerminal(terminal)), emitted)
        }
        // The fourth failure ends the retries: the status becomes CONNECTION_FAILED and a single
        // ConnectionError carries the failure message.
        consume(MiuraActions.TerminalConnectionFailed("no answer", isStillPaired = true))

        assertEquals(MiuraConnectionStatus.CONNECTION_FAILED, status)
        assertEquals("no answer", emitted.filterIsInstance<TerminalActions.ConnectionError>().single().errorMessage)
    }
}
