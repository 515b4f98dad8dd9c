/*
 * Abstract base for a payment transaction: subclasses supply the identifiers, amount, currency,
 * state, result, error and who started it, while this class turns those values into a short log
 * string, a metadata map, receipt info, an identifier map and one flat debug map. These shared
 * helpers read only the abstract members, so each subclass's values flow straight into every
 * derived map.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.ono.enums.OnoMetaDataKeys
import com.melvavik.ono.common.modules.transaction.enums.ATransactionState
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PaymentType

abstract class ATransaction {
    abstract val sdkTransactionId: String
    abstract val clientTransactionId: String
    abstract val switchTransactionId: String?
    abstract val state: ATransactionState
    abstract val onoTransactionResult: OnoTransactionResult?

    abstract val transactionError: TransactionError?
    abstract val amountInCents: Long
    abstract val metadata: Map<String, String>?
    abstract val currency: OnoCurrency
    abstract val tipAmountInCentsIncludedInAmount: Int
    abstract val createdTime: String

    abstract val chargeResult: String?

    abstract fun userDescription(): String?
    abstract fun internalDescription(): String?

    abstract val paymentType: PaymentType
    abstract fun getPaymentTypeSpecificDebugInfo(): Map<String, Any?>

    abstract val initiatedBy: TransactionInitiator

    abstract val isCompleted: Boolean
    abstract val isAbortable: Boolean
    abstract val isBusy: Boolean

    /**
     * Shows only currency, amount and client id; the SDK and switch ids are left out.
     */
    open fun toShortString(): String =
        "Tran($currency, $amountInCents, clientId=$clientTransactionId)"

    /**
     * The integrator pair comes first and the custom metadata is added after it, so a metadata
     * entry with the same key replaces the integrator value; null metadata leaves just the two
     * integrator entries.
     */
    open fun onoMetaData() =
        mapOf(
            OnoMetaDataKeys.INTEGRATOR.value to initiatedBy.integrator,
            OnoMetaDataKeys.INTEGRATOR_UUID.value to initiatedBy.integratorUUID
        ) + (metadata ?: emptyMap())

    /**
     * Rebuilt from this transaction on every read, so it reflects the current state rather than a
     * snapshot.
     */
    val receiptInfo: OnoReceiptInfo
        get() = OnoReceiptInfo.fromOnoTransaction(this)

    /**
     * A null switch id becomes an empty string, so every value in this map is non-null.
     */
    fun identifiersMap(): Map<String, String> =
        mapOf(
            "sdkTransactionId" to sdkTransactionId,
            "clientTransactionId" to clientTransactionId,
            "switchTransactionId" to switchTransactionId.orEmpty()
        )

    /**
     * Later maps in the + chain replace earlier keys with the same name, so the initiator,
     * payment-type and connection maps can override these entries. Newlines in the internal
     * description become ⏎ to keep the entry on one line. The switch id shows up twice, under
     * "transactionId" here and under "switchTransactionId" from identifiersMap.
     */
    fun getTransactionDebugInfo(): Map<String, Any?> =
        mapOf(
            "amountInCents" to amountInCents,
            "userDescription" to userDescription(),
            "state" to state.name,
            "currency" to currency.name,
            "chargeResult" to chargeResult,
            "transactionId" to switchTransactionId,
            "paymentType" to paymentType.onoSwitchName,
            "onoTransactionResult" to onoTransactionResult?.mappedInfo,
            "tipAmountInCentsIncludedInAmount" to tipAmountInCentsIncludedInAmount,
            "internalDescription" to internalDescription()?.replace("\n", "⏎"),
            "uiLocale" to Localise.locale,
            "created" to createdTime,
            "metadata" to metadata
        ) + identifiersMap() +
                initiatedBy.toMap() +
                getPaymentTypeSpecificDebugInfo() +
                Logger.connectionInfo.getMappedData()
}
