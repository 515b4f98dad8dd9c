/*
 * Implements the Miura library's Connector over a classic Bluetooth RFCOMM socket to a device that
 * is already paired and found by its address. The single mSocket field is the shared state.
 * connect fills it, disconnect closes and clears it, and isConnected and both stream getters read
 * it. This means streams are only available between a successful connect and the next disconnect.
 */
package com.melvavik.ono.android.miura.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import com.miurasystems.miuralibrary.comms.Connector
import com.miurasystems.miuralibrary.comms.MpiProtocolSession
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

class MiuraAndroidBluetoothConnector(private val btDeviceAddress: String) : Connector() {
    private var mSocket: BluetoothSocket? = null

    @Throws(IOException::class)
    override fun connect() {
        // Calling connect again while the socket is connected does nothing.
        if (isConnected()) {
            return
        }
        val default = BluetoothAdapter.getDefaultAdapter() ?: throw IOException("Bluetooth not supported on this device?")
        // Only bonded devices are searched, with no discovery, so an unpaired address fails with
        // IOException.
        val mDevice = default.bondedDevices.firstOrNull { it.address == btDeviceAddress }
            ?: throw IOException("Device($btDeviceAddress) is not paired to this device")
        mSocket = mDevice.createRfcommSocketToServiceRecord(SERIAL_UUID)
        val mmSocket = mSocket ?: return
        try {
            mmSocket.connect()
        } catch (e: IOException) {
            // On failure, the socket is closed quietly and the field cleared, so isConnected
            // reports false and a later connect starts over; the original exception is rethrown.
            runCatching { mmSocket.close() }
            mSocket = null
            throw e
        }
    }

    @Throws(IOException::class)
    override fun disconnect(closingSession: MpiProtocolSession) {
        // The closingSession argument is not used, and the socket is closed only if one is set.
        mSocket?.close()
        mSocket = null
    }

    override fun isConnected(): Boolean = mSocket?.isConnected ?: false

    @Throws(IOException::class)
    override fun getInputStream(): InputStream =
        mSocket?.inputStream ?: throw IOException("BluetoothSocket is closed")

    @Throws(IOException::class)
    override fun getOutputStream(): OutputStream =
        mSocket?.outputStream ?: throw IOException("BluetoothSocket is closed")

    companion object {
        // Serial Port Profile UUID used for the RFCOMM connection
        private val SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
