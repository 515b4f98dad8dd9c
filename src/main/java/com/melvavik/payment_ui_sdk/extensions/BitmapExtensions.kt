/*
 * Turns a bitmap into a Base64 string by compressing it to JPEG in memory and encoding the bytes.
 */
package com.melvavik.payment_ui_sdk.extensions

import android.graphics.Bitmap
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.IOException

internal fun Bitmap.toBase64(): String {
    var base64: String? = null
    val byteArrayOutputStream = ByteArrayOutputStream()
    try {
        // JPEG drops any alpha channel, so transparent pixels come out opaque.
        this.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        byteArrayOutputStream.flush()
        byteArrayOutputStream.close()
        // Base64.DEFAULT breaks the output into lines, so the string contains newlines.
        base64 = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
    } catch (e: IOException) {
        e.printStackTrace()
    } finally {
        try {
            byteArrayOutputStream.flush()
            byteArrayOutputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    // An IOException yields an empty string rather than null.
    return base64 ?: ""
}
