/*
 * Calls PrinterSDKBridge the way JS would, using the module registered on the test Application's
 * React instance manager. Each test waits on its PromiseImpl until it settles, advancing the main
 * looper while it waits. Bluetooth state is set up through Robolectric shadows, so
 * getConnectedPrinters sees one bonded printer and one bonded device that isn't a printer.
 * getPrinterStatus is checked for three cases: an unreachable printer, a type other than STAR, and
 * a map missing emulation, paperSize and portSettings. The listener test counts
 * printerStatusUpdated events between start and stop, and tearDown stops the listener after every
 * test so a running poll doesn't carry over into the next one.
 */
package com.melvavik.reactmodules

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** PrinterSDKBridge as JS calls it: the Star printer list and a printer's status. */
@RunWith(RobolectricTestRunner::class)
class PrinterSDKBridgeTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val host = (app as ReactApplication).reactNativeHost.reactInstanceManager
    /**
     * The module is looked up by its registered name. This one instance receives every call the
     * tests make.
     */
    private val printers = host.nativeModules["PrinterSDKBridge"] as PrinterSDKBridge

    @After
    fun tearDown() = printers.stopPrinterStatusListener(PromiseImpl())

    /**
     * Polls the condition for up to 15 seconds. On timeout it returns without failing, so each
     * caller asserts afterwards, and a timeout shows up as that assertion's failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Runs what is due on the main looper, moving its clock on (the status poll is delayed).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep gives work on other threads time to progress between looper
            // steps.
            Thread.sleep(20)
        }
    }

    /**
     * The full map JS passes for a printer, and exactly what getConnectedPrinters is expected to
     * return for the bonded printer below. The missing-settings test uses it minus emulation,
     * portSettings and paperSize.
     */
    private fun starPrinter(type: String = "STAR") = JavaOnlyMap.of(
        "name", "(00:11:62:AA:BB:CC)",
        "emulation", "StarGraphic",
        "type", type,
        "modelName", "TSP143IIIBI",
        "portSettings", "",
        "paperSize", "THREE_INCH",
        "portName", "BT:00:11:62:AA:BB:CC"
    )

    @Test
    fun getConnectedPrintersListsThePairedStarPrintersWithTheirModelsSettings() {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        val printer = adapter.getRemoteDevice("00:11:62:AA:BB:CC")
        shadowOf(printer).setName("TSP143IIIBI")
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED)
        // A second bonded device, not a printer, is set up too. Only one entry comes back, so
        // bonded devices are filtered rather than all listed.
        val headset = adapter.getRemoteDevice("00:22:33:44:55:66")
        shadowOf(headset).setName("Car kit")
        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(printer, headset))

        val promise = PromiseImpl()
        printers.getConnectedPrinters(promise)
        waitFor { promise.isSettled }

        assertTrue("rejected: ${promise.message}", promise.isResolved)
        val list = promise.value as ReadableArray
        assertEquals(1, list.size())
        val listed = list.getMap(0)!!
        // Comparing whole hash maps checks every key and also that no extra key is present.
        assertEquals(starPrinter().toHashMap(), listed.toHashMap())
    }

    @Test
    fun theStatusOfAPrinterThatCannotBeReachedIsDisconnected() {
        val promise = PromiseImpl()
        // Nothing answers at this address, so the promise resolves with a DISCONNECTED status
        // instead of rejecting.
        printers.getPrinterStatus(starPrinter(), promise)
        waitFor { promise.isSettled }

        assertTrue("rejected: ${promise.message}", promise.isResolved)
        val status = promise.value as ReadableMap
        assertEquals("DISCONNECTED", status.getString("status"))
        assertEquals("The printer is offline or disconnected.", status.getString("longDescription"))
    }

    @Test
    fun theStatusOfAPrinterOtherThanStarIsRejected() {
        val promise = PromiseImpl()
        // Only the type differs from the printer above, yet the promise rejects.
        printers.getPrinterStatus(starPrinter(type = "EPSON"), promise)
        waitFor { promise.isSettled }

        assertTrue(promise.isRejected)
        assertEquals("We only currently support Star printers.", promise.message)
    }

    @Test
    fun theStatusOfAPrinterWithoutItsSettingsIsRejected() {
        val promise = PromiseImpl()
        // The same printer without emulation, portSettings and paperSize. The rejection message
        // names its modelName.
        printers.getPrinterStatus(JavaOnlyMap.of("name", "(00:11:62:AA:BB:CC)", "type", "STAR", "modelName", "TSP143IIIBI", "portName", "BT:00:11:62:AA:BB:CC"), promise)
        waitFor { promise.isSettled }

        assertTrue(promise.isRejected)
        assertEquals("The star printer [TSP143IIIBI] is currently not supported. Please contact support.", promise.message)
    }

    @Test
    fun everyMethodJsCallsTakesOnlyArgumentsTheBridgeCarries() {
        // The types React Native hands a @ReactMethod from JS; a method taking another fails when called.
        val carried = setOf(
            java.lang.Boolean.TYPE, java.lang.Boolean::class.java, Integer.TYPE, Integer::class.java,
            java.lang.Double.TYPE, java.lang.Double::class.java, java.lang.Float.TYPE, java.lang.Float::class.java,
            String::class.java, ReadableMap::class.java, ReadableArray::class.java, Callback::class.java, Promise::class.java
        )
        // Covers every native module the host registered, not only this bridge. A @ReactMethod
        // taking, for example, a Long or a List fails here instead of at its first call from JS.
        for (module in host.nativeModules.values) {
            // javaClass.methods lists the public methods, inherited ones included, and only those
            // annotated @ReactMethod are checked.
            for (method in module.javaClass.methods.filter { it.isAnnotationPresent(ReactMethod::class.java) }) {
                method.parameterTypes.forEach { assertTrue("${module.name}.${method.name} takes $it", it in carried) }
            }
        }
    }

    @Test
    fun theStatusListenerEmitsPrinterStatusUpdatedUntilStopped() {
        val events = mutableListOf<Any?>()
        // Keeps only the printerStatusUpdated payloads, in the order they arrive.
        host.currentReactContext.addDeviceEventListener { name, data ->
            if (name == "printerStatusUpdated") events += data
            false
        }

        printers.startPrinterStatusListener(starPrinter(), PromiseImpl())
        // Waiting for two events shows the status is sent again after the first one, not just
        // once.
        waitFor { events.size >= 2 }
        printers.stopPrinterStatusListener(PromiseImpl())

        assertTrue(events.size >= 2)
        // The first status for the unreachable sample printer is DISCONNECTED, the same as
        // getPrinterStatus gives.
        assertEquals("DISCONNECTED", (events[0] as ReadableMap).getString("status"))
    }
}
