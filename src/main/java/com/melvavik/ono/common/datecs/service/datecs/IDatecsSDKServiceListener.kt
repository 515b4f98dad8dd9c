/*
 * Callbacks through which a Datecs Bluetooth service reports connection success with terminal
 * details and serial number, connection failure, disconnection and each received packet.
 */
package com.melvavik.ono.common.datecs.service.datecs

import com.melvavik.ono.common.datecs.models.DatecsMessagePacket
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TerminalInfo

interface IDatecsSDKServiceListener {
    fun onBluetoothConnected(terminal: Terminal, terminalInfo: TerminalInfo, serialNumber: String)
    fun onBluetoothConnectFailed(message: String)
    fun onBluetoothDisconnected()
    fun onBluetoothMessage(message: DatecsMessagePacket)
}
