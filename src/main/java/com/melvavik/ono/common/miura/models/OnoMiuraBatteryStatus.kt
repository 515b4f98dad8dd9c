package com.melvavik.ono.common.miura.models

/**
 * The terminal's battery: chargingStatus 0 is on battery, above 0 charging (or charged on power);
 * batteryLevel is a percentage.
 */
data class OnoMiuraBatteryStatus(
    val chargingStatus: Int,
    val batteryLevel: Int,
) {
    /** A terminal on power may stay connected; one on battery is disconnected when idle. */
    val shouldStayConnected: Boolean
        get() = chargingStatus > 0

    fun asMap(): Map<String, Int> = mapOf(
        "chargingStatus" to chargingStatus,
        "batteryLevel" to batteryLevel,
    )
}
