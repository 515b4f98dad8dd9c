/*
 * Handles the reader's disconnection event by logging the connection info and then telling the
 * listener the terminal disconnected.
 */
package com.melvavik.ono.android.miura.service.mpi

import com.miurasystems.miuralibrary.events.ConnectionInfo
import com.miurasystems.miuralibrary.events.MpiEventHandler
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.service.miura.OnoMiuraListenerProtocol

class DeviceDisconnectedEventHandler(private val listener: OnoMiuraListenerProtocol): MpiEventHandler<ConnectionInfo> {
    val TAG = OnoMiuraUtils.loggingTag("DeviceDisconnectedEventHandler")

    override fun handle(connectionInfo: ConnectionInfo) {
        Logger.d(TAG, "connectionInfo: $connectionInfo")
        // Runs after logging, and no data from the event is passed on.
        listener.terminalDisconnected()
    }
}
