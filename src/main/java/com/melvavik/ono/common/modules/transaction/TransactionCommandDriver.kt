/*
 * Turns store commands into TransactionListener callbacks. receiveCommand matches each
 * TransactionCommands subtype and passes that command's payload to the corresponding listener
 * method. Any other command is ignored.
 */
package com.melvavik.ono.common.modules.transaction

import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver

internal class TransactionCommandDriver(private val transactionListener: TransactionListener) :
    CommandDriver() {
    override fun receiveCommand(command: Command) {
        // Commands not listed here fall into the empty else branch and are dropped silently. A new
        // TransactionCommands subtype needs its own branch here, or it never reaches the listener.
        when (command) {
            is TransactionCommands.SelectEMVApplication -> {
                transactionListener.transactionRequiresEMVSelection(
                    command.transaction,
                    command.emvApplicationsList
                )
            }
            is TransactionCommands.SignatureRequired -> {
                transactionListener.transactionRequiresSignature(command.transaction)
            }
            is TransactionCommands.TransactionCompleted -> {
                transactionListener.transactionCompleted(command.transaction)
            }
            is TransactionCommands.StartTransactionFailed -> {
                transactionListener.startTransactionFailed(command.errorDetails)
            }
            is TransactionCommands.AskUserForRetryOrVoid -> {
                transactionListener.transactionWaitingForRetryOrReject(
                    command.transaction,
                    command.message
                )
            }
            is TransactionCommands.ShowReversalAssurancePrompt -> {
                // Only the message is forwarded; this callback carries no transaction.
                transactionListener.transactionWillReverseOrRefundedPrompt(
                    command.message
                )
            }
            else -> {}
        }
    }
}
