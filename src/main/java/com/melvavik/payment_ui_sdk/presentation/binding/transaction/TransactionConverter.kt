/*
 * Turns transaction data into UI bindings and results. Lookup results become either a
 * PaymentResult or a finished binding. Live transactions go through fromData, which picks the card
 * or QR builder by runtime type. Every path parses receipt info first and prefers its amounts,
 * falling back to the transaction's own amount fields. Lookup-built bindings are always marked
 * completed, not abortable and busy, with state derived from the charge result. Live bindings copy
 * those flags from the transaction, and fromData also replaces the SDK object's shared receipt
 * info before dispatching.
 */
package com.melvavik.payment_ui_sdk.presentation.binding.transaction

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.transaction.ChargeResult
import com.melvavik.ono.common.modules.transaction.enums.PaymentType
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.ATransaction
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.data.enums.SupportedCurrency
import com.melvavik.payment_ui_sdk.data.result.PaymentResult
import com.melvavik.payment_ui_sdk.data.result.ReceiptInfo

internal object TransactionConverter {

    /**
     * Returns null for null input or a blank client transaction id. Amounts come from the receipt
     * when present, else from the transaction amount. For example, a null receipt amount, final
     * and tip with a transaction amount of 1500 give amount 1500, final 1500 and tip 0. Currency
     * is matched by enum name, so valueOf throws if the supported set lacks that name.
     */
    fun paymentResultFromTransactionLookupData(
        transaction: OnoTransactionLookupResult?
    ): PaymentResult? =
        transaction?.let {
            // Parsed before the blank-id check, so it runs even when the result ends up null.
            val receiptInfo = ReceiptInfo.fromOnoReceiptInfo(transaction.getReceiptInfo())

            val clientId = transaction.clientTransactionId
            if (clientId.isNotBlank()) {
                PaymentResult(
                    clientTransactionId = clientId,
                    amountInCents = receiptInfo.amountInCents ?: transaction.amountInCents,
                    tipInCents = receiptInfo.tipInCents ?: 0,
                    finalAmountInCents = receiptInfo.finalAmountInCents ?: transaction.amountInCents,
                    currency = SupportedCurrency.valueOf(transaction.currency.name),
                    paymentType = com.melvavik.payment_ui_sdk.data.enums.PaymentType.from(transaction.paymentType),
                    staffMember = null,
                    userInfo = null,
                    errorMessage = transaction.errorDetails?.userDescription,
                    receiptInfo = receiptInfo,
                    transactionId = transaction.switchTransactionId
                )
            } else {
                null
            }
        }

    /**
     * Picks the binding class by payment type: CARD yields a TransactionBinding and every other
     * type a QRTransactionBinding. Null input or a blank client id leaves the result null.
     */
    fun bindingFromTransactionLookupData(
        transaction: OnoTransactionLookupResult?
    ): ATransactionBinding? {
        var transactionBinding: ATransactionBinding? = null
        transaction?.let {
            val clientId = transaction.clientTransactionId
            val receiptInfo = ReceiptInfo.fromOnoReceiptInfo(transaction.getReceiptInfo())

            if (clientId.isNotBlank()) {
                if (transaction.paymentType == PaymentType.CARD) {
                    transactionBinding = TransactionBinding().apply {
                        clientTransactionId = clientId
                        amountInCents = receiptInfo.amountInCents ?: transaction.amountInCents
                        tipInCents = receiptInfo.tipInCents ?: 0
                        totalInCents = receiptInfo.finalAmountInCents ?: transaction.amountInCents
                        currency = transaction.currency
                        paymentType = transaction.paymentType
                        // Only a confirmed approval shows as APPROVED. An unconfirmed approval, a
                        // reversal, a pending charge and an error all show as ERROR. With no else
                        // branch the when must cover every charge result, so a new value fails
                        // compilation until it is mapped here.
                        state = when (transaction.chargeResult) {
                            ChargeResult.CHARGE_APPROVED_CONFIRMED -> TransactionState.APPROVED
                            ChargeResult.CHARGE_DECLINED -> TransactionState.DECLINED
                            ChargeResult.CHARGE_CANCELLED -> TransactionState.ABORTED
                            ChargeResult.CHARGE_ERROR,
                            ChargeResult.CHARGE_REVERSED,
                            ChargeResult.CHARGE_APPROVED,
                            ChargeResult.CHARGE_PENDING -> TransactionState.ERROR
                        }
                        // A looked-up transaction is shown as finished: completed, not abortable,
                        // and busy.
                        isCompleted = true
                        isAbortable = false
                        isBusy = true
                        this.receiptInfo = receiptInfo
                    }
                } else {
                    transactionBinding = QRTransactionBinding().apply {
                        clientTransactionId = clientId
                        amountInCents = receiptInfo.amountInCents ?: transaction.amountInCents
                        tipInCents = receiptInfo.tipInCents ?: 0
                        totalInCents = receiptInfo.finalAmountInCents ?: transaction.amountInCents
                        currency = transaction.currency
                        paymentType = transaction.paymentType
                        // Same charge mapping as the card branch, except that cancellation maps to
                        // CANCELLED and the catch-all outcomes to FAILED.
                        state = when (transaction.chargeResult) {
                            ChargeResult.CHARGE_APPROVED_CONFIRMED -> QRTransactionState.APPROVED
                            ChargeResult.CHARGE_DECLINED -> QRTransactionState.DECLINED
                            ChargeResult.CHARGE_CANCELLED -> QRTransactionState.CANCELLED
                            ChargeResult.CHARGE_ERROR,
                            ChargeResult.CHARGE_REVERSED,
                            ChargeResult.CHARGE_APPROVED,
                            ChargeResult.CHARGE_PENDING -> QRTransactionState.FAILED
                        }
                        isCompleted = true
                        isAbortable = false
                        isBusy = true
                        this.receiptInfo = receiptInfo
                    }
                }
            }
        }

        return transactionBinding
    }

    /**
     * Dispatches on runtime type, and any ATransaction that is neither a Transaction nor a
     * QRTransaction yields null.
     */
    fun fromData(
        transaction: ATransaction
    ): ATransactionBinding? {
        // Runs before the type check, so the shared receipt info is replaced even when null is
        // returned. The helpers parse the same receipt info again for the binding.
        YocoSDK.receiptInfo = ReceiptInfo.fromOnoReceiptInfo(transaction.receiptInfo)
        return if (transaction is Transaction) {
            cardTransactionBindingFromData(transaction)
        } else if (transaction is QRTransaction) {
            qrTransactionBindingFromData(transaction)
        } else {
            null
        }
    }

    private fun cardTransactionBindingFromData(
        transaction: Transaction
    ): TransactionBinding {

        val receiptInfo = ReceiptInfo.fromOnoReceiptInfo(transaction.receiptInfo)

        return TransactionBinding().let {
            it.clientTransactionId = transaction.clientTransactionId
            it.totalInCents = receiptInfo.finalAmountInCents ?: transaction.amountInCents
            it.amountInCents = receiptInfo.amountInCents ?: transaction.amountInCents
            // Unlike the lookup path, a missing receipt tip falls back to the tip included in the
            // amount rather than 0.
            it.tipInCents = receiptInfo.tipInCents ?: transaction.tipAmountInCentsIncludedInAmount
            it.state = transaction.state
            it.currency = transaction.currency
            it.cardPresentationMode = transaction.cardPresentationMode
            it.type = transaction.type
            it.paymentType = transaction.paymentType
            it.userDescription = transaction.userDescription()
            it.isCompleted = transaction.isCompleted
            // Abort is hidden once aborting has begun, even while the transaction still reports
            // itself abortable.
            it.isAbortable = transaction.isAbortable && transaction.state != TransactionState.ABORTING
            it.isBusy = transaction.isBusy
            it.receiptInfo = receiptInfo
            it
        }

    }

    private fun qrTransactionBindingFromData(
        transaction: QRTransaction
    ): QRTransactionBinding {

        val receiptInfo = ReceiptInfo.fromOnoReceiptInfo(transaction.receiptInfo)

        return QRTransactionBinding().let {
            it.clientTransactionId = transaction.clientTransactionId
            // Only the QR binding carries the switch transaction id.
            it.transactionId = transaction.switchTransactionId
            it.totalInCents = receiptInfo.finalAmountInCents ?: transaction.amountInCents
            it.amountInCents = receiptInfo.amountInCents ?: transaction.amountInCents
            it.tipInCents = receiptInfo.tipInCents ?: transaction.tipAmountInCentsIncludedInAmount
            it.state = transaction.state
            it.currency = transaction.currency
            // Null if any link in the chain is missing, which leaves no QR code to show.
            it.qrCode = transaction.onoTransactionResult?.paymentInfo?.masterpassInfo?.code
            it.paymentType = transaction.paymentType
            it.isCompleted = transaction.isCompleted
            // Copied as is, with no state check, unlike the card builder.
            it.isAbortable = transaction.isAbortable
            it.isBusy = transaction.isBusy
            it.receiptInfo = receiptInfo
            it
        }

    }
}
