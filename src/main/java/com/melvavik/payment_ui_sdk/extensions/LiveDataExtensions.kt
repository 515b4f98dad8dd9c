/*
 * Lets a LiveData observer fire for one value and then detach itself.
 */
package com.melvavik.payment_ui_sdk.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

internal fun <T> LiveData<T>.observeOnce(observer: (T) -> Unit) {
    // If the LiveData already holds a value, it is delivered at once.
    this.observeForever(object : Observer<T> {
        override fun onChanged(value: T) {
            // Removing before the callback keeps it to a single call even if the callback sets a
            // new value.
            removeObserver(this)
            observer(value)
        }
    })
}

/**
 * The owner version waits until the owner is at least started, and drops the observer if the owner
 * is destroyed first.
 */
internal fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: (T) -> Unit) {
    this.observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            removeObserver(this)
            observer(value)
        }
    })
}
