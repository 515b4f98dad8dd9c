package com.melvavik.ono.common.miura.models

/**
 * Accessory information of a Miura terminal (its model number and hardware/firmware revisions).
 */
data class OnoMiuraAccessory(
    val modelNumber: String? = null,
    val hardwareRevision: String? = null,
    val firmwareRevisionActive: String? = null,
) {
    fun asMap(): Map<String, String?> = mapOf(
        "modelNumber" to modelNumber,
        "hardwareRevision" to hardwareRevision,
        "firmwareRevisionActive" to firmwareRevisionActive,
    )
}
