package com.melvavik.ono.common.datecs

import com.melvavik.ono.common.bluetooth.models.BluetoothDevice
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionResult
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object DatecsUtils {

    /** Datecs terminals advertise as "Neo-<serial>" or "PPNeo-<serial>". */
    private val datecsDeviceNameMatcher = Regex("^(PP)?Neo-.+$")

    /** Fields equal to their default (mostly null) are left out, so the message to the terminal stays short. */
    private val json = Json { encodeDefaults = false }

    /**
     * A null name never matches.
     */
    fun isDatecsDevice(device: BluetoothDevice): Boolean =
        device.name?.let { datecsDeviceNameMatcher.matches(it) } ?: false

    /**
     * The authorization response as JSON for the terminal, without the fields that hold no value.
     * A missing result gives null, which sends an empty response.
     */
    fun trimmedAuthorizationResponseToJson(result: OnoTransactionResult?): String? =
        result?.let { json.encodeToString(it) }
}
