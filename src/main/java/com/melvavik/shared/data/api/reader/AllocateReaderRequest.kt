/*
 * Request payload naming a merchant, reader serial number and hardware type.
 */
package com.melvavik.shared.data.api.reader

data class AllocateReaderRequest(
    val onoMerchantId: String,
    val serialNumber: String,
    val deviceIdentifier: String = "00000000-0000-0000-0000-000000000000",
    val hardwareDeviceType: String
)
