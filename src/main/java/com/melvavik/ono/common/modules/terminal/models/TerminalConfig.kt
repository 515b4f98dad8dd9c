/*
 * TerminalConfig holds terminal behaviour settings, each with a default, so a caller can override
 * just the fields it needs, and toMap exposes them as string-keyed values.
 */
package com.melvavik.ono.common.modules.terminal.models

data class TerminalConfig(
    val transactionTimeoutInSeconds: Int = 120,
    val enableSound: Boolean = true,
    val checkChipOnNFC: Boolean = true,
    val statusCheckDelay: Long = 10000L,
    val stayConnectedLength: Long = 300000L,
    val shutdownTimeInSeconds: Int = 120,
    val connectionAttempts: Int = 2,
    val fallbackOn05: Boolean = false,
    val keyIndex: Int = 0x00,
    val nfcLimitInCents: Long? = null,
    val customConfiguration: Map<String, Any>? = null
) {
    /**
     * Keys match property names; a null nfcLimitInCents or customConfiguration stays as a key with
     * a null value rather than being left out, and connectionAttempts is not written.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "transactionTimeoutInSeconds" to transactionTimeoutInSeconds,
            "enableSound" to enableSound,
            "checkChipOnNFC" to checkChipOnNFC,
            "statusCheckDelay" to statusCheckDelay,
            "stayConnectedLength" to stayConnectedLength,
            "shutdownTimeInSeconds" to shutdownTimeInSeconds,
            "fallbackOn05" to fallbackOn05,
            "keyIndex" to keyIndex,
            "nfcLimitInCents" to nfcLimitInCents,
            "customConfiguration" to customConfiguration
        )
    }
}
