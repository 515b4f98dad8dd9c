package com.melvavik.ono.common.modules.qr.models

import com.melvavik.ono.common.models.DateTime
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PaymentType
import com.melvavik.ono.common.modules.transaction.models.ATransaction
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionResult
import com.melvavik.ono.common.modules.transaction.models.TransactionError
import com.melvavik.ono.common.uuidString

/* #################################################################################################################
    ## QR Transaction
   #################################################################################################################
*/
data class QRTransaction(
    /**
     * Represents generated clientTransactionId by ONO.
     */
    override val clientTransactionId: String,
    override val amountInCents: Long,
    override val currency: OnoCurrency,
    override val initiatedBy: TransactionInitiator,
    override val state: QRTransactionState,
    /**
     * Identifies the Transaction in the switch.
     */
    override val switchTransactionId: String? = null,
    override val onoTransactionResult: OnoTransactionResult? = null,
    /**
     * Describes why the transaction has failed.
     */
    override val transactionError: TransactionError? = null,
    /**
     * Represents generated SDKTransactionId by ONO.
     */
    override val sdkTransactionId: String = uuidString(),
    override val chargeResult: String? = null,
    override val paymentType: PaymentType = PaymentType.MASTERPASS,
    val rejectionApiCallCount: Int = 0,
    val confirmationApiCallCount: Int = 0,
    val pollingApiCallCount: Int = 0,
    val pollingApiCallFailCount: Int = 0,
    val chargeApiCallCount: Int = 0,
    override val tipAmountInCentsIncludedInAmount: Int = 0,
    override val metadata: Map<String, String>?,
    override val createdTime: String = DateTime().currentWithISO8601()
) : ATransaction() {

    /**
     * [internalDescription] is the more detailed and technical description of the error. It should not be shown
     * to the end user. It should only be used for internal purposes i.e. logging.
     */
    override fun internalDescription(): String? {
        // The error's name, state, user text and debugging info. It is null when no
        // transactionError is set.
        return transactionError?.toString()
    }

    /**
     * [userDescription] should be the more simple and non technical
     * explanation as to what the error is and what the user could possibly do to try
     * and overcome the error.
     */
    override fun userDescription(): String? {
        return transactionError?.userDescription()
    }

    /**
     * These flags are recomputed from state on every read, so a copy with a new state changes them
     * with no extra fields.
     */
    override val isBusy: Boolean get() = QRTransactionState.busyStates.contains(state)
    override val isCompleted: Boolean get() = QRTransactionState.completedStates.contains(state)
    override val isAbortable: Boolean get() = QRTransactionState.abortableStates.contains(state)
    /**
     * chargeApiCallCount is reported under the key chargeRetries, unlike the other counters, which
     * keep their own names.
     */
    override fun getPaymentTypeSpecificDebugInfo(): Map<String, Int> {
        return mapOf(
            "confirmationApiCallCount" to confirmationApiCallCount,
            "pollingApiCallFailCount" to pollingApiCallFailCount,
            "rejectionApiCallCount" to rejectionApiCallCount,
            "pollingApiCallCount" to pollingApiCallCount,
            "chargeRetries" to chargeApiCallCount
        )
    }

    val isFinalizing: Boolean get() = QRTransactionState.finalizingStates.contains(state)
    /**
     * Retry numbers are 1-based: with chargeApiCallCount 0 the next charge attempt is number 1,
     * and after two calls it is 3.
     */
    internal val nextChargeRetryNo get() = chargeApiCallCount + 1
    internal val nextRejectRetryNo get() = rejectionApiCallCount + 1
    /**
     * Polling retries are numbered from failed polls only, not pollingApiCallCount, so successful
     * polls do not advance this number.
     */
    internal val nextPollingRetryNo get() = pollingApiCallFailCount + 1
    internal val nextConfirmationRetryNo get() = confirmationApiCallCount + 1


}
