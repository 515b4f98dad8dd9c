package com.melvavik.ono.common.miura.models

/**
 * One name/value pair of the terminal's device capabilities ("Serial", "Hardware", ...).
 */
data class OnoMiuraDeviceCapability(
    val name: String,
    val value: String?,
) {
    fun asMap(): Map<String, String?> = mapOf(
        "name" to name,
        "value" to value,
    )
}
