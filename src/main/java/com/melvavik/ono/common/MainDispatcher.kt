/*
 * Small helpers: coroutine launches on the main or default dispatcher, fixed-locale number
 * formatting, random identifiers, and a blocking mutex guard that reports failures to a callback.
 */
package com.melvavik.ono.common

import java.util.Locale
import java.util.UUID
import kotlin.math.max

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex

// Launches the block on the main dispatcher
fun dispatchOnMain(block: () -> Unit) {
    // The launch uses GlobalScope, so runBlocking does not wait for block; it returns once the job
    // has been started.
    runBlocking { GlobalScope.launch(Dispatchers.Main) { block() } }
}

fun runAsync(asyncExceptionHandler: CoroutineExceptionHandler, codeBlock: () -> Unit) {
    CoroutineScope(Dispatchers.Default)
        .launch(asyncExceptionHandler) {
            codeBlock()
        }
}

/**
 * A negative numFractals is clamped to 0; for example 3.14159f with the default of 2 gives "3.14".
 */
fun formattedAmount(amount: Float, numFractals: Int = 2): String =
    String.format(Locale.US, "%." + max(0, numFractals) + "f", amount)

fun uuidString(): String = UUID.randomUUID().toString()

fun runWithLock(mutex: Mutex, lockOwner: String, onError: (Throwable) -> Unit, block: () -> Unit) {
    runBlocking {
        try {
            val lockOwnerForPlatform = "$lockOwner on Android"
            mutex.lock(lockOwnerForPlatform)
            try {
                block()
            } finally {
                mutex.unlock(lockOwnerForPlatform)
            }
        } catch (t: Throwable) {
            // Failures from lock, block or unlock all end up here and are not rethrown.
            onError(t)
        }
    }
}
