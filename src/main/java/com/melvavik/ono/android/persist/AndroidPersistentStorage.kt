/*
 * Stores string values in SharedPreferences, writing each entry under two preference keys.
 * "<key>.value" holds the value, and "<key>.date" holds the write time in seconds. put and remove
 * change both keys in one editor and apply it. keys() rebuilds the logical keys from the ".value"
 * entries only.
 */
package com.melvavik.ono.android.persist

import android.content.Context
import android.content.SharedPreferences
import com.melvavik.ono.common.persist.IPersistentStorage
import java.util.Date

class AndroidPersistentStorage(
    context: Context,
    private var expiry: Long? = Long.MAX_VALUE
) : IPersistentStorage {

    private val delegate: SharedPreferences = context.getSharedPreferences("", Context.MODE_PRIVATE)

    override fun remove(key: String) {
        delegate.edit().apply {
            remove(key.dotValue())
            remove(key.dotDate())
        }.apply()
    }

    override fun keys(): Set<String> {
        // For example, stored keys "a.value", "a.date" and "b.value" give {"a", "b"}.
        return delegate.all.keys.map { it.toString() }.toKeys()
    }

    override fun get(key: String): String? {
        return delegate.getString(key.dotValue(), null)
    }

    override fun put(key: String, value: String) {
        delegate.edit().apply {
            putString(key.dotValue(), value)
            // Date().time is in milliseconds, so dividing by 1000 stores whole seconds since the
            // epoch.
            putString(key.dotDate(), (Date().time / 1000).toString())
        }.apply()
    }

}

/**
 * Entries without the ".value" suffix, such as the ".date" timestamps, are dropped, and duplicates
 * collapse in the set.
 */
fun Collection<String>.toKeys(): Set<String> {
    return filter {
        it.endsWith(".value")
    }.map {
        it.removeSuffix(".value")
    }.toSet()
}

fun String.dotValue(): String = "$this.value"

fun String.dotDate(): String = "$this.date"
