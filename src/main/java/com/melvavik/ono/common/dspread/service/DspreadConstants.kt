/*
 * Collects string keys for terminal data and trade-result maps.
 */
package com.melvavik.ono.common.dspread.service

object DspreadConstants {
    /**
     * These are plain val, unlike the const val TradeDataKeys entries, so they are not
     * compile-time constants and cannot appear in annotations.
     */
    val QPOS_ID = "posId"
    val FIRMWARE_VERSION = "firmwareVersion"
    val HARDWARE_VERSION = "hardwareVersion"

    val IS_CHARGING = "isCharging"

    val BATTERY_PERCENTAGE = "batteryPercentage"
    val BOOTLOADER_VERSION = "bootloaderVersion"
    val QPOS_MODEL = "QPOS"

    /**
     * Trade result data keys.
     */
    object TradeDataKeys {
        const val SERVICE_CODE = "serviceCode"
        const val PIN_BLOCK = "pinBlock"
        const val PIN_KSN = "pinKsn"
        const val MASKED_PAN = "maskedPAN"
    }
}
