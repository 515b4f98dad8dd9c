/*
 * Declares the persisted SDK settings as read-write properties, plus removal of one stored entry
 * by key.
 */
package com.melvavik.shared.data_prefs

import com.melvavik.shared.data.terminal.ConnectedTerminalInfo

interface PreferenceStorage {
    var environment: String
    var secret: String
    var apiToken: String
    var terminal: ConnectedTerminalInfo?
    var onoMerchantId: String
    var integratorName: String
    var integratorUUID: String
    var refundEmail: String
    fun clearPreference(key: String)
}
