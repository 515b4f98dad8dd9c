package com.melvavik.ono.android.dspread.service.qpos

object QposUtil {

    /**
     * Two upper-case hex digits per byte, e.g. [0x4F, 0x0A] gives "4F0A".
     */
    fun byteArray2Hex(bytes: ByteArray): String =
        bytes.joinToString("") { String.format("%02X", it.toInt() and 0xFF) }
}
