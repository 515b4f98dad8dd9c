package com.melvavik.ono.android

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A Datecs Neo next to the phone, as a BLE peripheral: a service with a power, a connect, a
 * transmit (phone to terminal) and a receive (terminal to phone) characteristic. Off at first, it
 * powers up when the phone writes "Neo-<serial>", reports its info, and takes a chip card for a
 * charge: it asks the phone to authorise the card's data and shows the result the phone sends back.
 * Its printer, always ready, prints the receipts the phone sends (kept in [printed]).
 * Messages go both ways framed as STX, length (LE, counting itself, command and data), command,
 * zero-terminated strings, XOR checksum (seed 0xFF) over length to data, ETX; its own in 20-byte
 * notifications.
 */
internal class SimulatedDatecsTerminal(address: String, private val serial: String) {
    /** What the phone sent, as (command, strings). */
    val received = CopyOnWriteArrayList<Pair<Char, List<String>>>()
    /** The receipts it printed, as the print requests (JSON) the phone sent. */
    val printed = CopyOnWriteArrayList<JSONObject>()
    private val main = Handler(Looper.getMainLooper())
    private val service = BluetoothGattService(UUID.fromString("d839fc3c-84dd-4c36-9126-187b07255111"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val power = characteristic("22ffc547-1bef-48e2-aa87-b87e23ac0bbd", BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val connect = characteristic("f953144b-e33a-4079-b202-e3d7c1f3dbb0", BluetoothGattCharacteristic.PROPERTY_WRITE)
    private val transmit = characteristic("b378db85-4ec3-4daa-828e-1b99607bd6a0", BluetoothGattCharacteristic.PROPERTY_WRITE)
    private val receive = characteristic("1f6b14c9-97fa-4f1e-aaa6-7e152fdd04f4", BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private var poweredOn = false
    private var inbox = byteArrayOf()
    private lateinit var gatt: BluetoothGatt
    private lateinit var phone: BluetoothGattCallback

    init {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor { newGatt ->
            gatt = newGatt
            val link = shadowOf(newGatt)
            link.addDiscoverableService(service)
            link.allowCharacteristicNotification(power)
            link.allowCharacteristicNotification(receive)
            phone = link.gattCallback
            link.setGattCallback(Radio())
            main.post { phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
        }
    }

    private fun characteristic(uuid: String, properties: Int) =
        BluetoothGattCharacteristic(UUID.fromString(uuid), properties, BluetoothGattCharacteristic.PERMISSION_WRITE).also {
            it.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(it)
        }

    /** The terminal's end of the link: sees what the phone writes, then the phone hears the write went through. */
    private inner class Radio : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) = phone.onConnectionStateChange(gatt, status, newState)
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) = phone.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor, status: Int) {
            phone.onDescriptorWrite(gatt, descriptor, status)
            if (descriptor.characteristic == power) notify(power, if (poweredOn) "1" else "0")
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int) {
            val bytes = characteristic.value.copyOf()
            when (characteristic) {
                connect -> if (bytes.decodeToString() == "Neo-$serial") {
                    poweredOn = true
                    notify(power, "1")
                }
                transmit -> synchronized(this@SimulatedDatecsTerminal) { inbox += bytes; takeFrames() }
            }
            phone.onCharacteristicWrite(gatt, characteristic, status)
        }
    }

    private fun notify(characteristic: BluetoothGattCharacteristic, value: String) = notify(characteristic, value.toByteArray())

    private fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray) = main.post {
        characteristic.value = value
        phone.onCharacteristicChanged(gatt, characteristic, value)
    }

    private fun takeFrames() {
        while (inbox.size >= 6) {
            val length = (inbox[1].toInt() and 0xFF) or ((inbox[2].toInt() and 0xFF) shl 8)
            if (inbox.size < length + 3) return
            val body = inbox.copyOfRange(1, length + 1)
            val frameOk = inbox[0] == STX && inbox[length + 1] == checksum(body) && inbox[length + 2] == ETX
            inbox = inbox.copyOfRange(length + 3, inbox.size)
            if (frameOk) {
                val message = body[2].toInt().toChar() to body.copyOfRange(3, body.size).decodeToString().split('\u0000').dropLast(1)
                received += message
                main.post { answer(message.first, message.second) }
            }
        }
    }

    private fun answer(command: Char, strings: List<String>) {
        when (command) {
            // Terminal info request (the phone's API version): the terminal's own info.
            'R' -> send('r', JSONObject().put("serialNumber", serial).put("model", "Neo").toString())
            // Charge: client transaction id, ISO currency code, amount in cents, tip, merchant, meta.
            'C' -> {
                send('p', "Insert card")
                send('a', "chip", card(amountInCents = strings[2].toLong(), currencyCode = strings[1].toInt()))
            }
            // The authorisation result (JSON), or nothing when authorisation failed.
            'N' -> {
                val result = strings.firstOrNull()?.let(::JSONObject)
                when (result?.optString("isoResponseCode")) {
                    null -> send('c', "ERROR", "Not authorised")
                    "00" -> send('c', "APPROVED", result.optString("chargeResultMessage", "Approved"))
                    else -> send('c', "DECLINED", result.optString("chargeResultMessage", "Declined"))
                }
            }
            // Printer status: the Datecs error code (decimal), 0 for no error.
            'S' -> send('s', "0")
            // Print a receipt (JSON): it prints, then reports its printer's status, which ends the print.
            'P' -> {
                printed += JSONObject(strings.single())
                send('s', "0")
            }
        }
    }

    private fun send(command: Char, vararg strings: String) {
        val data = strings.joinToString("") { it + '\u0000' }.toByteArray()
        val length = data.size + 3
        val body = byteArrayOf((length and 0xFF).toByte(), (length shr 8).toByte(), command.code.toByte()) + data
        val frame = byteArrayOf(STX) + body + checksum(body) + ETX
        frame.toList().chunked(20).forEach { notify(receive, it.toByteArray()) }
    }

    /** The inserted chip card's data for going online (hex TLV): the card, the amount, and its ARQC over them. */
    private fun card(amountInCents: Long, currencyCode: Int): String {
        val data = tlv("5A", "4761739001010119") + tlv("5F24", "301231") + tlv("4F", "A0000000031010") +
            tlv("9F02", "%012d".format(amountInCents)) + tlv("5F2A", "%04d".format(currencyCode)) +
            tlv("9F34", "1F0002") + tlv("9F39", "05") + tlv("9F27", "80")
        val arqc = MessageDigest.getInstance("SHA-256").digest(data.toByteArray()).take(8).joinToString("") { "%02X".format(it) }
        return data + tlv("9F26", arqc)
    }

    private fun tlv(tag: String, value: String) = tag + "%02X".format(value.length / 2) + value

    private fun checksum(bytes: ByteArray) = bytes.fold(0xFF.toByte()) { crc, b -> (crc.toInt() xor b.toInt()).toByte() }

    private companion object {
        const val STX: Byte = 0x02
        const val ETX: Byte = 0x03
    }
}
