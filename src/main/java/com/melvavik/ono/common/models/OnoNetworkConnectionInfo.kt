/*
 * Describes the device's network connection and compares it by value. It can be flattened into a
 * string map for reporting.
 */
package com.melvavik.ono.common.models

import com.melvavik.ono.common.enums.NetworkConnectionType

class OnoNetworkConnectionInfo (
    private val networkType: NetworkConnectionType,
    private val carrierName: String?,
    private val signalStrength: Int,
    private val connectionType: String
){
    /**
     * Every value is a string, and the key set is fixed at four. A null carrierName becomes the
     * text "null" through toString instead of being dropped.
     */
    fun getMappedData() = mapOf(
        "networkType" to networkType.name,
        "signalStrength" to signalStrength.toString(),
        "carrierName" to carrierName.toString(),
        "connectionType" to connectionType
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnoNetworkConnectionInfo) return false

        if (networkType != other.networkType) return false
        if (carrierName != other.carrierName) return false
        if (signalStrength != other.signalStrength) return false
        if (connectionType != other.connectionType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = networkType.hashCode()
        // A null carrierName contributes 0. This matches equals, where two null carrier names
        // compare equal.
        result = 31 * result + (carrierName?.hashCode() ?: 0)
        // The Int signal strength is added directly as its own hash.
        result = 31 * result + signalStrength
        result = 31 * result + connectionType.hashCode()
        return result
    }

    override fun toString(): String {
        return "OnoNetworkConnectionInfo(networkType=$networkType, carrierName=$carrierName, signalStrength=$signalStrength, connectionType=$connectionType)"
    }
}
