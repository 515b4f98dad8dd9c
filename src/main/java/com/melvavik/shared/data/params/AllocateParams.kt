/*
 * Carries a device's serial number, identifier and hardware type as one Serializable value.
 */
package com.melvavik.shared.data.params

import java.io.Serializable

data class AllocateParams(
    val serialNumber: String,
    val deviceIdentifier: String,
    val hardwareDeviceType: String
): Serializable
