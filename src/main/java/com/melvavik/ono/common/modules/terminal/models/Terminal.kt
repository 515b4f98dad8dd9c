/*
 * Terminal is an immutable record of one payment terminal: its identity, connection and pairing
 * state, errors, update progress and optional device details from TerminalInfo. Except
 * terminalModel, every property is a val, so a changed terminal is a new instance, for example one
 * made with the data class copy(). The accessor functions flatten these fields into string-keyed
 * maps, with getTerminalDebugInfo building on getTerminalInfo, and isBusy derives a single flag
 * from state.
 */
package com.melvavik.ono.common.modules.terminal.models

import com.melvavik.ono.common.modules.terminal.enums.ConnectionType
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.enums.TerminalState

data class Terminal(
    val address: String,
    val serialNumber: String,
    val manufacturer: Manufacturer,
    val model: TerminalModel,
    val state: TerminalState = TerminalState.DISCONNECTED,
    val connectionType: ConnectionType = ConnectionType.BLUETOOTH,
    val connectionError: String? = null,
    val statusMessage: String? = null,
    val terminalInfo: TerminalInfo? = null,
    private var terminalModel: String? = null,
    val isPaired: Boolean = false,
    val connectionAttempted: Boolean = false,
    val availableUpdates: List<AvailableUpdate>? = null,
    val currentlyApplyingUpdate: AvailableUpdate? = null,
    private val identifier: String? = null,
    val keys: Map<String, String>? = null,
    private val ksn: Map<String, String>? = null,
    private val fqSerialNumber: String? = null,
    private val fqModel: TerminalModel? = null,
) {
    /**
     * Both FQ accessors read serialNumber and model, not the private fqSerialNumber and fqModel
     * fields; getFQModel yields the enum constant name in lower case.
     */
    fun getFQSerialNumber(): String = serialNumber
    fun getFQModel(): String = model.name.lowercase()

    /**
     * Every value is null when terminalInfo is null, except batteryState, which is "Charging" only
     * when isCharging is exactly true and "Unplugged" otherwise, null included; os and software
     * repeat firmwareVersion and sdkVersion.
     */
    fun getTerminalInfo(): Map<String, Any?> {
        return mapOf(
            "sdkVersion" to terminalInfo?.sdkVersion,
            "firmwareVersion" to terminalInfo?.firmwareVersion,
            "hardwareVersion" to terminalInfo?.hardwareVersion,
            "bootloaderVersion" to terminalInfo?.bootloaderVersion,
            "batteryLevel" to terminalInfo?.batteryPercentage,
            "batteryState" to if (terminalInfo?.isCharging == true) "Charging" else "Unplugged",
            "os" to terminalInfo?.firmwareVersion,
            "software" to terminalInfo?.sdkVersion
        )
    }

    fun getTerminalDebugInfo(): Map<String, Any?> {
        // Copies the info map into a mutable one and adds four identity keys; none clash with the
        // info keys, so nothing is overwritten.
        return getTerminalInfo().toMutableMap().apply {
            putAll(
                mapOf(
                    "address" to address,
                    "model" to model.name,
                    "serial" to serialNumber,
                    "make" to manufacturer.name
                )
            )
        }
    }

    /**
     * True only for BUSY and BUSY_TIP_ENTRY; every other state, DISCONNECTED included, reads as
     * not busy.
     */
    val isBusy: Boolean
        get() = this.state in setOf(TerminalState.BUSY_TIP_ENTRY, TerminalState.BUSY)

    fun toShortString(): String = "Terminal(S/N=$serialNumber, model=$model)"
}
