/*
 * Copies a terminal's serial number, model, keys and optional info fields into a flat record, then
 * turns that record into a string-keyed map. The secondary constructor fills the record from a
 * Terminal, and getMappedData reads its fields, merging extra entries into nested maps and
 * dropping null entries through filterNotNull.
 */
package com.melvavik.ono.common.api.bodies.models

import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.models.Terminal

data class TerminalDetails(
    val serialNumber: String,
    val terminalModel: TerminalModel,
    val terminalSdkVersion: String?,
    val firmwareVersion: String?,
    val bootloaderVersion: String?,
    val emvConfigVersion: String?,
    val hardwareVersion: String?,
    val versions: Map<String, String?>?,
    val batteryPercentage: Int?,
    val additionalInfo: Map<String, Any>?,
    val keys: Map<String, String>?,
) {

    /**
     * When terminal.terminalInfo is null, every field read from it becomes null, while
     * serialNumber, model and keys are copied directly.
     */
    constructor(
        terminal: Terminal,
    ): this(
        terminal.serialNumber,
        terminal.model,
        terminal.terminalInfo?.sdkVersion,
        terminal.terminalInfo?.firmwareVersion,
        terminal.terminalInfo?.bootloaderVersion,
        terminal.terminalInfo?.emvConfigVersion,
        terminal.terminalInfo?.hardwareVersion,
        terminal.terminalInfo?.versions,
        terminal.terminalInfo?.batteryPercentage,
        terminal.terminalInfo?.additionalInfo,
        terminal.keys,
    )

    fun getMappedData(): Map<String, Any?> {
        // Map plus lets the right-hand entries win, so a null emvConfigVersion overrides an
        // additionalInfo "emvConfig" entry, and filterNotNull then removes that entry. For
        // example, {"emvConfig": 3} with a null emvConfigVersion yields an empty terminalInfo. The
        // firmwareVersion and hardwareVersion keys in versions behave the same way. Top-level
        // values stay null, and hardwareVersion appears only inside versions.
        return mapOf(
            "serialNumber" to serialNumber,
            "terminalModel" to terminalModel.toString(),
            "terminalSdkVersion" to terminalSdkVersion,
            "firmwareVersion" to firmwareVersion,
            "bootloaderVersion" to bootloaderVersion,
            "emvConfigVersion" to emvConfigVersion,
            "batteryPercent" to batteryPercentage,
            "terminalInfo" to (((additionalInfo
                ?.mapValues { it.value.toString() }
                ?: emptyMap<String, String>()) + mapOf("emvConfig" to emvConfigVersion)).filterNotNull()),
            "versions" to (((versions
                ?: emptyMap<String, String>()) + mapOf(
                "firmwareVersion" to firmwareVersion,
                "hardwareVersion" to hardwareVersion
            )).filterNotNull()),
            "keys" to (keys
                ?.mapValues { it.value.toString() }),
        )
    }
}

/**
 * Returns a new map without the entries whose key or value is null.
 */
fun <K, V> Map<out K?, V?>.filterNotNull(): Map<K, V> =
    mapNotNull { (key, value) ->
        if (key != null && value != null) Pair<K, V>(key, value) else null
    }.toMap()
