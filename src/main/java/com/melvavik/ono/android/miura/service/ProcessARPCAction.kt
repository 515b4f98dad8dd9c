/*
 * Sends a hex-encoded ARPC to the reader as a continue-transaction command, then reports either
 * the success value or a mapped error to the service's listener.
 */
package com.melvavik.ono.android.miura.service

import com.miurasystems.miuralibrary.MpiClient
import com.miurasystems.miuralibrary.enums.InterfaceType
import com.miurasystems.miuralibrary.tlv.Description
import com.miurasystems.miuralibrary.tlv.TLVObject
import com.miurasystems.miuralibrary.tlv.TLVParser
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.utils.OnoSdkUtils

internal class ProcessARPCAction(
    private val arpc: SensitiveString,
    private val service: MiuraSDKService
) : (MpiClient) -> Unit {
    override fun invoke(mpiClient: MpiClient) {
        // The hex string is converted to bytes, decoded into TLV objects, and wrapped in one
        // Command_Data TLV sent over the MPI interface.
        val result = mpiClient.continueTransaction(
            InterfaceType.MPI,
            TLVObject(Description.Command_Data, ArrayList(TLVParser.decode(OnoSdkUtils.hexStringToByteArray(arpc.value))))
        )
        if (result.isSuccess) {
            service.listener.onProcessARPC(result.asSuccess().value)
        } else {
            // The library error is translated by the service before the listener receives it.
            service.listener.onProcessARPCFailed(service.mappedTransactionError(result.asError().error))
        }
    }
}
