/*
 * Routes store commands to a QRTransactionListener, passing the QR presentation, completion and
 * start-failure commands on with their payloads.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver

class QRTransactionCommandDriver(private val qrTransactionListener: QRTransactionListener) :
    CommandDriver() {
    override fun receiveCommand(command: Command) {
        // Any other command reaches the empty else branch and triggers no listener call.
        when (command) {
            is QRTransactionCommands.PresentQrCode -> {
                qrTransactionListener.presentQrCode(command.qrCode, command.qrTransaction)
            }
            is QRTransactionCommands.TransactionCompleted -> {
                qrTransactionListener.qrTransactionCompleted(command.qrTransaction)
            }
            is QRTransactionCommands.TransactionStartFailed -> {
                qrTransactionListener.qrTransactionStartFailed(command.errorDetails)
            }
            else -> {}
        }
    }
}
