/*
 * Handles the reader's connection event by logging the connection info only; the listener it holds
 * is never called here.
 */
package com.melvavik.ono.android.miura.service.mpi

import com.miurasystems.miuralibrary.events.ConnectionInfo
import com.miurasystems.miuralibrary.events.MpiEventHandler
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.service.miura.OnoMiuraListenerProtocol

class DeviceConnectedEventHandler(private val listener: OnoMiuraListenerProtocol): MpiEventHandler<ConnectionInfo> {
    /**
     * Logging tag built by the shared helper and used for this handler's debug output.
     */
    val TAG = OnoMiuraUtils.loggingTag("DeviceConnectedEventHandler")

    override fun handle(connectionInfo: ConnectionInfo) {
        Logger.d(TAG, "connectionInfo: $connectionInfo")
    }
}
