package com.melvavik.ono.common.modules.tlv

internal object TLVUtils {
    /**
     * Returns null, not false, when the byte or bit index is out of range.
     */
    fun getBitAtPosition(
        bytes: List<String>,
        byteIndex: Int,
        bitIndex: Int
    ): Boolean? {
        val byte = bytes.getOrNull(byteIndex - 1) // byte position count starts from 1
        // Bit 8 is the leftmost character: bitIndex 8 reads index 0 and bitIndex 1 reads index 7.
        val bit = byte?.getOrNull(8 - bitIndex) // bit position count starts from 1
        return bit?.equals('1')
    }

}
