package com.melvavik.ono.common.modules.ono

import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.FinalizeState
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.store.Command

/**
 * Groups the store commands as nested types; it is never instantiated for them.
 */
class OnoCommands {

    data class AuthorizeTransaction(val chargeTransactionBody: OnoChargeTransactionBody, val bin: String?, val requestID: Int, val includeReceiptInfo: Boolean) : Command.FullContentOnLog()
    data class ChargeTransaction(val chargeTransactionBody: OnoChargeTransactionBody, val requestID: Int, val onoAuthToken: SensitiveString?, val sendAfterDelayMillis: Long, val includeReceiptInfo: Boolean) : Command.FullContentOnLog()
    data class ConfirmTransaction(val confirmationFinalizationBody: OnoFinalizationBody, val requestID: Int, val sendAfterDelayMillis: Long) : Command.FullContentOnLog()

    /**
     * These void commands log only the client transaction id and attempt count, never the
     * transaction or void body.
     */
    data class BackgroundVoidTransaction(val transaction: Transaction, val attempt: Int)
        : Command.ContentOmittedOnLogCommand("${transaction.clientTransactionId} ,attempt=$attempt")

    /**
     * The attempt is formatted through a Pair here, so attempt 2 is logged as "abc ,(attempt, 2)",
     * unlike the "attempt=2" form of the other void commands.
     */
    data class BackgroundVoidByClientId(val clientTransactionId: String, val voidBody: OnoRejectByClientIdBody, val attempt: Int)
        : Command.ContentOmittedOnLogCommand("$clientTransactionId ,${"attempt" to attempt}")

    data class DelayBackgroundVoidTransaction(val transaction: Transaction, val attempt: Int)
        : Command.ContentOmittedOnLogCommand("${transaction.clientTransactionId} ,attempt=$attempt")

    data class DelayBackgroundVoidTransactionByClientID(val clientTransactionId: String, val voidBody: OnoRejectByClientIdBody, val attempt: Int)
        : Command.ContentOmittedOnLogCommand("$clientTransactionId" +
                " ,attempt=$attempt")

    data class FinalizeTransaction(
            val switchTransactionId: String,
            val expectedFinalTransactionState: TransactionState,
            val finalizeState: FinalizeState,
            val finalizationBody: OnoFinalizationBody,
            val timeoutSeconds: Int,
            val requestID: Int
    ) : Command.FullContentOnLog()

    class DeviceLogin : Command.ContentOmittedOnLogCommand() {
        // Callers can read this but only this class can assign it, so it stays null until set
        // here.
        var terminal: Terminal? = null
            private set
    }

    class ClearMerchant : Command.LoggedOnDebugOnlyFullContent()
    class ClearMerchantToken : Command.LoggedOnDebugOnlyFullContent()

    /**
     * Logs the serial number and request id instead of the whole Terminal.
     */
    data class CheckForUpdates(val terminal: Terminal, val requestID: Int) : Command.ContentOmittedOnLogCommand("${terminal.serialNumber} ,requestId=$requestID")
}
