package com.melvavik.ono.android.dspread.crypto

fun String.decodeHex(): ByteArray {
    check(length % 2 == 0) { "Must have an even length" }
    return chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()
}

fun ByteArray.encodeHex(): String = asUByteArray().joinToString("") { it.toString(16).padStart(2, '0') }
