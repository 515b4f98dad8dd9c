/*
 * Backs PreferenceStorage with PreferencesHelper's stored preferences. String settings use
 * stringPref delegates, while the terminal is kept as one Gson JSON string.
 */
package com.melvavik.shared.data_prefs

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melvavik.shared.data.terminal.ConnectedTerminalInfo

internal class PreferenceStorageImpl constructor(context: Context) :
    PreferencesHelper(context, "com.melvavik.payment_ui_sdk_prefs"), PreferenceStorage {

    /**
     * No key is passed, so each setting is stored under its property name, such as "environment",
     * with "" when unset.
     */
    override var environment: String by stringPref()
    override var secret: String by stringPref()
    override var apiToken: String by stringPref()
    override var onoMerchantId: String by stringPref()
    override var integratorName: String by stringPref()
    override var integratorUUID: String by stringPref()
    override var refundEmail: String by stringPref()

    override var terminal: ConnectedTerminalInfo?
        get() = try {
            // A missing key reads as null, since Gson returns null for a null string, and
            // unparseable JSON is caught and also read as null.
            Gson().fromJson<ConnectedTerminalInfo>(prefs.getString("terminal", null), object : TypeToken<ConnectedTerminalInfo>() {}.type)
        } catch (e: Exception) {
            null
        }

        set(state) = prefs.edit().putString("terminal", Gson().toJson(state)).apply()


    override fun clearPreference(key: String) {
        removePref(key)
    }
}
