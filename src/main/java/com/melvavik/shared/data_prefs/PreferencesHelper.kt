/*
 * Base class for preference stores. It opens the backing SharedPreferences lazily on first use and
 * offers property delegates that read and write single keys. Each delegate fixes its key once,
 * when the delegating property is declared, and then goes through prefs for every get and set.
 */
package com.melvavik.shared.data_prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.melvavik.ono.android.modules.preferences.SecureSharedPreferences
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal abstract class PreferencesHelper(context: Context, prefsFile: String) {

    // Moves the plain preferences file into secure storage, then reads from the secure store
    val prefs: SharedPreferences by lazy {
        val sharedPreferences = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE)
        SecureSharedPreferences.migrate(context, sharedPreferences)
        SecureSharedPreferences.shared(context)
    }

    /**
     * Doubles are written as their raw bits in a Long. Any other type, and null, throws.
     */
    private operator fun SharedPreferences.set(key: String, value: Any?) {
        when (value) {
            is String -> edit { putString(key, value) }
            is Int -> edit { putInt(key, value) }
            is Boolean -> edit { putBoolean(key, value) }
            is Float -> edit { putFloat(key, value) }
            is Long -> edit { putLong(key, value) }
            is Double -> edit { putLong(key, value.toRawBits()) }
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }

    private fun setMethod(key: String, value: Any?) = prefs.set(key, value)

    fun removePref(key: String) {
        prefs.edit {
            remove(key)
        }
    }

    /**
     * Because the default is non-null, the !! holds when the key is absent. The setter goes
     * through the typed set operator, so only strings reach it here.
     */
    fun stringPref(defaultValue: String = "", key: String? = null) = PreferenceDelegate(prefKey = key, getMethod = { key -> prefs.getString(key, defaultValue)!! }, setMethod = ::setMethod)

    internal class PreferenceDelegate<T : Any>(private val prefKey: String?, private val getMethod: (key: String) -> T, private val setMethod: (key: String, value: T) -> Unit) : ReadWriteProperty<PreferencesHelper, T> {

        // This holds the explicit prefKey, or otherwise the property name. It is set in
        // provideDelegate, and reading it before then throws.
        private var key: String by Delegates.notNull()

        // Kotlin calls this once per delegated property, so one delegate instance is bound to
        // exactly one key.
        operator fun provideDelegate(thisRef: PreferencesHelper, property: KProperty<*>): PreferenceDelegate<T> {
            key = prefKey ?: property.name
            return this
        }

        override fun getValue(thisRef: PreferencesHelper, property: KProperty<*>) = getMethod(key)

        override fun setValue(thisRef: PreferencesHelper, property: KProperty<*>, value: T) = setMethod(key, value)
    }
}
