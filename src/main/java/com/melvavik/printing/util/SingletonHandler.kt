/*
 * Runs one delayed callback on a shared Handler. Each after() replaces the stored runnable, so
 * clear() cancels only the latest one.
 */
package com.melvavik.printing.util

import android.os.Handler

object SingletonHandler {
    private val handler: Handler = Handler()
    var runnable: Runnable? = null
        private set

    fun after(delay: Long, process: () -> Unit) {
        runnable = Runnable { process.invoke() }
        runnable?.let { handler.postDelayed(it, delay) }
    }

    fun clear() {
        runnable?.let {
            handler.removeCallbacks(it)
            runnable = null
        }
    }
}
