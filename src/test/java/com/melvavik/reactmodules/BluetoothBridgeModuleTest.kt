package com.melvavik.reactmodules

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Parcel
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * BluetoothBridge's discovery as JS starts it, with Android's Bluetooth under Robolectric's
 * shadows: the test plays Android's part by sending the broadcasts a real adapter would send.
 * The SDKs start once per sandbox and register their Bluetooth receivers with that first start's
 * Android, which Robolectric renews per test; so this one test has a sandbox of its own (the
 * config no other test uses), where the app's start is its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.melvavik.sdk.bluetooth"])
class BluetoothBridgeModuleTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun pointApisAtStandIn() {
            JsHost.server
        }
    }

    private fun reader(address: String, name: String): BluetoothDevice {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(name)
        val parcel = Parcel.obtain()
        parcel.writeInt(0x1F00)
        parcel.setDataPosition(0)
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
        parcel.recycle()
        return device
    }

    @Test
    fun discoveryReportsItsStatusAndTheReadersFoundWhichJsCanAskForAgainAndUnpair() {
        JsHost.grantPermissions()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val bluetooth: BluetoothBridge = JsHost.module("BluetoothBridge")
        val events = JsHost.events()

        // Bluetooth is turned on, as Android reports it.
        shadowOf(adapter).setEnabled(true)
        JsHost.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        assertEquals("STATE_ON", (events.await("bluetoothStatusUpdated") as ReadableMap).getString("state"))

        bluetooth.startBluetoothDiscovery()
        assertTrue(adapter.isDiscovering)

        events.clear()
        JsHost.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        val searching = events.await("bluetoothStatusUpdated") as ReadableMap
        assertEquals("STATE_ON", searching.getString("state"))
        assertTrue(searching.getBoolean("isSearching"))

        val found = reader("00:11:22:33:AA:BB", "Yoco 1234")
        JsHost.app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        val device = events.await("paymentDevice") as ReadableMap
        assertEquals("00:11:22:33:AA:BB", device.getString("address"))
        assertEquals("Yoco 1234", device.getString("serialNumber"))
        assertFalse(device.getBoolean("isPaired"))

        events.clear()
        JsHost.app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader("00:11:22:33:AA:CC", "headphones")))
        JsHost.app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader("00:11:22:33:AA:DD", "yoco go 12")))
        bluetooth.cancelBluetoothDiscovery()
        assertFalse(adapter.isDiscovering)
        JsHost.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        val stopped = events.await("bluetoothStatusUpdated") as ReadableMap
        assertFalse(stopped.getBoolean("isSearching"))
        assertTrue(events.none { it.first == "paymentDevice" })

        // JS asks for the reader state: the reader found comes again.
        events.clear()
        bluetooth.requestReaderState()
        assertEquals("00:11:22:33:AA:BB", (events.await("paymentDevice") as ReadableMap).getString("address"))

        // The reader is paired; JS unpairs it.
        shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(found).setCreatedBond(true)
        bluetooth.unPairBluetoothDevice("00:11:22:33:AA:BB")
        assertEquals(BluetoothDevice.BOND_NONE, found.bondState)
    }
}
