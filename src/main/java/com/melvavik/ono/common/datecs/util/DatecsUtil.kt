package com.melvavik.ono.common.datecs.util

import kotlin.experimental.xor

internal class DatecsUtil {
    companion object {
        // XOR checksum over all bytes, seeded with 0xFF
        fun calculateCrc8(data: ByteArray): Byte {
            // Empty input returns the seed 0xFF unchanged, and byte order never affects the
            // result.
            var crc: Byte = 0xFF.toByte()
            for (byte in data) {
                crc = crc xor byte
            }
            return crc
        }
    }
}
