package com.melvavik.shared.data.api.refund

import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PaymentType

/**
 * Contains key information required to initiate a refund.
 *
 * @property amountInCents Amount to refund in cents.
 * @property clientTransactionUUID Unique identifier for the transaction being refunded.
 * @property currency Currency of the original transaction.
 * @property paymentMethod Payment method used in the original transaction.
 *
 */
data class RefundInfo(
    val amountInCents: Long,
    val clientTransactionUUID: String,
    val currency: OnoCurrency,
    val paymentMethod: PaymentType,
)
