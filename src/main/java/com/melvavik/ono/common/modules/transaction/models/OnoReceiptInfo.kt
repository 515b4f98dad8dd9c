/*
 * Builds a flat receipt record for printing from a payment transaction. The transaction-level
 * factory first maps the transaction's result through the result-level factory, or starts from an
 * all-null record when there is no result. It then overrides amount, tip, state, signature text
 * and time from the transaction itself. So those fields reflect the transaction, while card and
 * acquirer details come only from the result.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PanEntryMode
import com.melvavik.ono.common.modules.transaction.enums.PaymentType
import com.melvavik.ono.common.modules.transaction.enums.TransactionState

/**
 * Every field is nullable so a receipt can still be built when no transaction result exists.
 */
data class OnoReceiptInfo(
  val amountInCents: Long?,
  val paidInCents: Long?,
  val tipInCents: Int?,
  val type: PaymentType?,
  val state: String?,
  val paymentScheme: String?,
  val maskedAccountNumber: SensitiveString?,
  val expiryYear: SensitiveString?,
  val expiryMonth: SensitiveString?,
  val authorizationCode: String?,
  val transactionIdentifier: String?,
  val authorizationIdentifier: String?,
  val merchantIdentifier: String?,
  val terminalIdentifier: String?,
  val entryMode: PanEntryMode?,
  val applicationIdentifier: String?,
  val cardholderVerificationResult: String?,
  val retrievalReferenceNumber: String?,
  val printForMerchantAndCustomer: Boolean?,
  val requiresSignature: Boolean?,
  val statusText: String?,
  val signatureText: String?,
  val transactionTime: String?,
  val applicationName: String?,
  val currency: OnoCurrency?
) {
  companion object {

    /**
     * Paid equals the charged amount and tip is zero here, printing for both parties is forced to
     * true, and a missing signature flag becomes false rather than null. State is kept only when
     * the charge result string parses into a TransactionState, otherwise it is null. Signature
     * text stays null; fromOnoTransaction fills it in.
     */
    fun fromOnoTransactionResult(onoTransactionResult: OnoTransactionResult): OnoReceiptInfo {
      // Card details sit behind optional payment and card info, so any missing level leaves expiry
      // and application name null.
      val cardInfo = onoTransactionResult.paymentInfo?.cardInfo
      val card = cardInfo?.card

      return OnoReceiptInfo(
        amountInCents = onoTransactionResult.amountInCents,
        paidInCents = onoTransactionResult.amountInCents,
        tipInCents = 0,
        type = onoTransactionResult.paymentInfo?.paymentType(),
        state = TransactionState.fromStringOrNull(onoTransactionResult.chargeResult)?.name,
        paymentScheme = onoTransactionResult.paymentInfo?.paymentScheme(),
        maskedAccountNumber = onoTransactionResult.paymentInfo?.maskedCardNumber(),
        expiryYear = card?.expiryYear,
        expiryMonth = card?.expiryMonth,
        authorizationCode = onoTransactionResult.isoResponseCode,
        transactionIdentifier = onoTransactionResult.switchTransactionId,
        authorizationIdentifier = onoTransactionResult.paymentInfo?.authorizationId(),
        merchantIdentifier = onoTransactionResult.paymentInfo?.clearingMerchantId(),
        terminalIdentifier = onoTransactionResult.paymentInfo?.clearingTerminalId(),
        entryMode = onoTransactionResult.paymentInfo?.panEntryMode(),
        applicationIdentifier = onoTransactionResult.paymentInfo?.applicationIdentifier(),
        cardholderVerificationResult = onoTransactionResult.paymentInfo?.cardholderVerificationResult(),
        retrievalReferenceNumber = onoTransactionResult.paymentInfo?.retrievalReferenceNumber(),
        printForMerchantAndCustomer = true,
        requiresSignature = cardInfo?.signatureRequired ?: false,
        statusText = onoTransactionResult.errorMessage,
        signatureText = null,
        transactionTime = onoTransactionResult.transactionTime,
        applicationName = cardInfo?.applicationName,
        currency = onoTransactionResult.currency
      )
    }

    fun fromOnoTransaction(transaction: ATransaction): OnoReceiptInfo {
      // Without a result every field starts null, so only the values set in the copy below are
      // filled.
      val receiptInfo =
        transaction.onoTransactionResult?.let { fromOnoTransactionResult(it) } ?: OnoReceiptInfo(
          amountInCents = null,
          paidInCents = null,
          tipInCents = null,
          type = null,
          state = null,
          paymentScheme = null,
          maskedAccountNumber = null,
          expiryYear = null,
          expiryMonth = null,
          authorizationCode = null,
          transactionIdentifier = null,
          authorizationIdentifier = null,
          merchantIdentifier = null,
          terminalIdentifier = null,
          entryMode = null,
          applicationIdentifier = null,
          cardholderVerificationResult = null,
          retrievalReferenceNumber = null,
          printForMerchantAndCustomer = null,
          requiresSignature = null,
          statusText = null,
          signatureText = null,
          transactionTime = null,
          applicationName = null,
          currency = null
        )

      // The amount excludes the tip already included in the transaction amount: with amount 1200
      // and included tip 200, amountInCents is 1000 and tipInCents is 200. paidInCents is not
      // overridden, so it keeps the result's charged amount or null. A signature on a Transaction
      // gives "SIGNED ON GLASS"; otherwise the result's signature flag decides, and a null flag
      // reads as not required. A missing result time falls back to the creation time.
      return receiptInfo.copy(
        amountInCents = transaction.amountInCents - transaction.tipAmountInCentsIncludedInAmount,
        tipInCents = transaction.tipAmountInCentsIncludedInAmount,
        state = transaction.state.name,
        signatureText = (transaction as? Transaction)?.signature?.let { "SIGNED ON GLASS" }
          ?: if (receiptInfo.requiresSignature == true) "SIGN ON THE PAPER RECEIPT" else "NOT REQUIRED",
        transactionTime = receiptInfo.transactionTime ?: transaction.createdTime
      )
    }
  }
}
