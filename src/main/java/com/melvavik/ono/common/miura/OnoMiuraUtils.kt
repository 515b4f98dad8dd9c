/*
 * Recognises Miura readers by their Bluetooth names, derives serial number and terminal model from
 * those names, checks the reader's EMV configuration version, and turns raw bytes into a hex
 * SensitiveString. isMiuraDevice and deviceSerialNumber share one name regex, so they agree on
 * which names are valid.
 */
package com.melvavik.ono.common.miura

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.bluetooth.models.BluetoothDevice
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.utils.OnoSdkUtils

object OnoMiuraUtils {

    fun isMiuraDevice(btDevice: BluetoothDevice): Boolean {
        return btDevice.name?.let {
            miuraDeviceNameMatcher.matches(it)
        } ?: false
    }

    /**
     * The serial is the last capture group, the trailing digits, e.g. "yoco-pro-123456" gives
     * "123456"; a null or non-matching name gives INVALID_SERIAL_NUMBER.
     */
    fun deviceSerialNumber(btDevice: BluetoothDevice): String {
        if (btDevice.name == null) return INVALID_SERIAL_NUMBER
        return miuraDeviceNameMatcher.matchEntire(btDevice.name)?.groups?.lastOrNull()?.value

            ?: INVALID_SERIAL_NUMBER
    }

    /**
     * Prefixes are checked ignoring case, and only the two yoco dash prefixes map to a model, so a
     * name such as "Miura 123" passes isMiuraDevice yet maps to UNKNOWN.
     */
    fun deviceModel(btDevice: BluetoothDevice): TerminalModel {
        return when {
            btDevice.name?.startsWith("yoco-lite-", true) ?: false -> TerminalModel.SHUTTLE
            btDevice.name?.startsWith("yoco-pro-", true) ?: false -> TerminalModel.M010
            else -> TerminalModel.UNKNOWN
        }
    }

    fun loggingTag(className: String): String {
        return OnoSDK.loggingTag("miura", className)
    }

    /**
     * For "ONO-1.2.3" the last group is "1.2.3", joined to 123, which meets the minimum of 100;
     * null or non-matching input returns false.
     */
    fun hasRequiredOnoEmvConfigVersion(emvConfigVersion: String?): Boolean {
        if (emvConfigVersion == null) return false
        if (!miuraOnoEmvVersionMatcher.matches(emvConfigVersion)) return false
        val emvVersionNumber = miuraOnoEmvVersionMatcher.matchEntire(emvConfigVersion)?.groups?.lastOrNull()?.value ?: return false
        // The version is compared as its digits joined together, e.g. "1.0.0" becomes 100
        return emvVersionNumber.replace(".", "").toInt() >= REQUIRED_ONO_EMV_CONFIG_VERSION
    }

    fun fromBytesToTlv(data: ByteArray): SensitiveString {
        return SensitiveString(OnoSdkUtils.byteArrayToHexString(data))
    }

    const val INVALID_SERIAL_NUMBER = "Invalid Serial Number"
    const val MAX_CONNECTION_RETRIES = 3
    /**
     * Accepts one of four prefixes, case-insensitively, followed by exactly three or six digits to
     * the end of the name.
     */
    private val miuraDeviceNameMatcher = Regex("^(yoco-lite-|yoco-pro-|yoco\\s|miura\\s)(\\d{6}|\\d{3})$", RegexOption.IGNORE_CASE)
    private val miuraOnoEmvVersionMatcher = Regex("^(ONO-)([1-9][0-9]*+\\.?\\d+\\.?\\d+)$")
    private const val REQUIRED_ONO_EMV_CONFIG_VERSION = 100
}
