package com.melvavik.reactmodules

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where the SDK answers) until the event [name] arrives; its payload. */
internal fun MutableList<Pair<String, Any?>>.await(name: String, timeoutMillis: Long = 10_000): Any? {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        firstOrNull { it.first == name }?.let { return it.second }
        Thread.sleep(20)
    }
    fail("No $name event; got ${map { it.first }}")
    return null
}
