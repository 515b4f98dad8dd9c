/*
 * Models one framed Datecs message and converts it to and from bytes. Outgoing frames are STX, a
 * two-byte little-endian length equal to payload size plus three, the command byte, the payload, a
 * CRC8 over the length, command and payload bytes, and then ETX. fromByteArray parses the first
 * such frame in a buffer, hands it to a callback, and returns how many bytes can be dropped. The
 * string helpers read the payload as zero-terminated UTF-8 text.
 */
package com.melvavik.ono.common.datecs.models

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.datecs.enums.DatecsMessageType
import com.melvavik.ono.common.datecs.util.DatecsUtil
import com.melvavik.ono.common.logging.Logger

data class DatecsMessagePacket (val command: DatecsMessageType, var data: ByteArray? = null) {

    // Frame layout: STX, length (little endian), command, data, CRC8, ETX
    fun toByteArray(): ByteArray = (data?.size?.plus(3)?:3).let { length ->
        byteArrayOf((length and 0xff).toByte(), (length shr 8).toByte(), command.toByte())
            .plus(data?: byteArrayOf())
            .let { it + DatecsUtil.calculateCrc8(it) }
            .let { itSized -> byteArrayOf(STX) + itSized + ETX
            }
    }

    /**
     * Decodes the payload up to its first zero byte, or the whole payload if it has none; a null
     * or empty payload gives an empty string.
     */
    override fun toString(): String = data?.let { array ->
        when {
            array.isNotEmpty() -> array.indexOf(0).let { firstZero ->
                array.decodeToString(0, if (firstZero == -1) array.size else firstZero)
            }
            else -> ""
        }
    }?:""

    /**
     * Scans from index from onward and returns -1 when from is past the end or the value does not
     * occur.
     */
    fun ByteArray.nextIndexOf(from: Int, value: Byte) = if (from >= this.size) {
        -1
    } else {
        (from..this.size - 1).firstOrNull { index -> get(index) == value }?:-1
    }

    // Splits the data into zero-terminated strings
    fun toStringArray(): Array<String> = data?.let { array ->
        (if (array.isNotEmpty()) {
            var strings = arrayOf<String>()
            var start = 0
            var firstZero = 0
            // Worked example: payload a,0,0,b yields "a", "", "b". A trailing zero adds no empty
            // string, because start then equals the size and the loop stops.
            while (firstZero != -1 && start < array.size) {
                firstZero = array.nextIndexOf(start, 0)
                if (firstZero != -1) {
                    strings += array.copyOfRange(start, firstZero).decodeToString()
                    start = firstZero + 1
                } else {
                    strings += array.copyOfRange(start, array.size).decodeToString()
                }
            }
            strings
        } else {
            emptyArray<String>()
        })
    }?:emptyArray<String>()

    val TAG = OnoSDK.loggingTag("datecs", "DatecsMessagePacket")

    companion object {
        const val STX: Byte = 0x02
        const val ETX: Byte = 0x03
        val TAG = OnoSDK.loggingTag("datecs", "DatecsMessagePacket")

        // Returns the index after the parsed packet, or -1 if no complete packet was found
        fun fromByteArray(byteArray: ByteArray, packetHandler: (packet: DatecsMessagePacket) -> Unit): Int = byteArray.let {
            var dataSize = 0
            var start = it.indexOf(STX)
            var end = -1
            var canParse = false
            var invalidLength = false
            if (start == -1) {
                invalidLength = it.isNotEmpty()
            } else if (it.size > start + 5) {
                // The length is little endian: bytes 0x07, 0x00 give 7, which for a four-byte
                // payload places the ETX at start + 9.
                dataSize = (it[start + 1].toInt() and 0xFF) or ((it[start + 2].toInt() and 0xFF) * 256)
                if (dataSize < 3) {
                    invalidLength = true
                } else {
                    end = dataSize + 2 + start
                    if (it.size >= end) {
                        // The ETX is searched from its expected position. If it lies further on,
                        // end moves there and the size check below then fails.
                        val etxOffset = it.copyOfRange(end, it.size).indexOf(ETX)
                        canParse = etxOffset >= 0
                        end += etxOffset
                    }
                }
            }

            // Returning the buffer size, on bad framing or when there is no STX, marks every byte
            // as consumed; -1 means more bytes are needed.
            if (invalidLength) {
                Logger.e(TAG, "Error parsing packet size:$dataSize")
                it.size
            } else if (canParse) {
                val crc: Byte = it[end - 1]
                // data spans the two length bytes, the command and the payload, so its size must
                // equal the declared length and its CRC must match the trailing byte.
                val data = it.copyOfRange(start + 1, end - 1)
                if ((dataSize != data.size) || (crc != DatecsUtil.calculateCrc8(data))) {
                    Logger.e(TAG, "Error parsing packet size:$dataSize=${data.size} crc:$crc=${DatecsUtil.calculateCrc8(data)}")
                    it.size
                } else {
                    DatecsMessagePacket(
                        command = DatecsMessageType.fromByte(data[2]),
                        data = data.copyOfRange(3, data.size)
                    ).let {
                        packetHandler(it)
                    }
                    // Points just past the ETX, so any bytes that follow stay in place for the
                    // next call.
                    end + 1
                }
            } else {
                -1
            }
        }
    }
}
