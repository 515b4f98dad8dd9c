/*
 * Holds a snapshot of card-terminal details in which any field may be unknown (null), and folds
 * partial updates into it: mergeWithUpdatedData returns a new copy where values present in the
 * update replace the stored ones.
 */
package com.melvavik.ono.common.modules.terminal.models

data class TerminalInfo(
    val serialNumber: String?,
    val model: String?,
    val firmwareVersion: String?,
    val hardwareVersion: String?,
    val isCharging: Boolean?,
    val batteryPercentage: Int?,
    val sdkVersion: String?,
    val bootloaderVersion: String?,
    val emvConfigVersion: String?,
    val versions: Map<String, String?>?,
    val additionalInfo: Map<String, Any>?,
    val forceUpgradeCheck: Boolean = false
) {
    /**
     * Update the specific values that are not null and return new instance
     */
    fun mergeWithUpdatedData(newInfo: TerminalInfo): TerminalInfo {
        // Scalar fields keep the old value when the update's value is null. Entries in the
        // update's maps override matching keys, but null-valued versions entries are dropped
        // first, so versions {a:"1"} merged with {a:null, b:"2"} gives {a:"1", b:"2"}. If the
        // stored map is null, the update's map is taken unchanged, null values included.
        // forceUpgradeCheck is always taken from the update.
        return this.copy(
            serialNumber = newInfo.serialNumber ?: this.serialNumber,
            model = newInfo.model ?: this.model,
            firmwareVersion = newInfo.firmwareVersion ?: this.firmwareVersion,
            hardwareVersion = newInfo.hardwareVersion ?: this.hardwareVersion,
            isCharging = newInfo.isCharging ?: this.isCharging,
            batteryPercentage = newInfo.batteryPercentage ?: this.batteryPercentage,
            sdkVersion = newInfo.sdkVersion ?: this.sdkVersion,
            bootloaderVersion = newInfo.bootloaderVersion ?: this.bootloaderVersion,
            emvConfigVersion = newInfo.emvConfigVersion ?: this.emvConfigVersion,
            versions = this.versions?.plus(
                newInfo.versions?.mapNotNull { element ->
                    element.value?.let { element.key to it }
                }?.toMap() ?: emptyMap()
            ) ?: newInfo.versions,
            additionalInfo = this.additionalInfo?.plus(
                newInfo.additionalInfo ?: emptyMap()
            ) ?: newInfo.additionalInfo,
            forceUpgradeCheck = newInfo.forceUpgradeCheck
        )
    }
}
