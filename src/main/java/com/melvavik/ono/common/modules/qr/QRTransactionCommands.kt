/*
 * Defines the command payloads for the QR payment flow: charging, polling, presenting the code,
 * confirming, rejecting, completing or failing a transaction. Each is a data class extending
 * Command.FullContentOnLog, so instances compare by value and can be sent through the command
 * store. QRTransactionCommandDriver acts on only PresentQrCode, TransactionCompleted and
 * TransactionStartFailed.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionResult
import com.melvavik.ono.common.store.Command

object QRTransactionCommands {
    data class ChargeTransaction(
        val transaction: QRTransaction,
        val sendAfterDelayMillis: Long,
        val includeReceiptInfo: Boolean
    ) : Command.FullContentOnLog()

    data class ConfirmQrTransaction(
        val clientTransactionId: String,
        val switchTransactionId: String,
        val sdkUniqueId: String,
        val qrPaymentInfo: OnoTransactionResult.OnoMasterpassInfo.FinalizationInfo,
        val sendAfterDelayMillis: Long
    ) : Command.FullContentOnLog()

    data class PollChargeStatus(
        val clientTransactionId: String,
        val switchTransactionId: String,
        val sendAfterDelayMillis: Long,
        val includeReceiptInfo: Boolean
    ) : Command.FullContentOnLog()

    data class PresentQrCode(
        val qrCode: String,
        val qrTransaction: QRTransaction,
    ) : Command.FullContentOnLog()

    /**
     * Unlike ConfirmQrTransaction, the switch id comes before the client id here and sdkUniqueId
     * may be null, so positional construction must follow this order.
     */
    data class RejectQrTransaction(
        val switchTransactionId: String,
        val clientTransactionId: String,
        val sdkUniqueId: String?,
        val qrPaymentInfo: OnoTransactionResult.OnoMasterpassInfo.FinalizationInfo,
        private val rejectReason: String,
        val sendAfterDelayMillis: Long
    ) : Command.FullContentOnLog()

    /**
     * rejectReason is private, yet it still takes part in equals, hashCode and toString.
     */
    data class RejectQrTransactionByClientId(
        val clientTransactionId: String,
        val sdkUniqueId: String,
        private val rejectReason: String,
        val sendAfterDelayMillis: Long,
    ) : Command.FullContentOnLog()

    data class TransactionCompleted(
        val qrTransaction: QRTransaction
    ) : Command.FullContentOnLog()

    data class TransactionStartFailed(
        val errorDetails: ErrorDetails
    ) : Command.FullContentOnLog()
}
