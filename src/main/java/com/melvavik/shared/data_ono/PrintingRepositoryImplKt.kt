@file:JvmName("PrintingRepositoryImplKt")

package com.melvavik.shared.data_ono

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.IOException

fun Bitmap.toByteArray(): ByteArray {
    var stream: ByteArrayOutputStream? = null
    return try {
        stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        compress(Bitmap.CompressFormat.PNG, 100, stream)
        stream.toByteArray()
    } finally {
        // A close failure is ignored, since the bytes are already copied out.
        try {
            stream?.close()
        } catch (e: IOException) {
        }
    }
}
