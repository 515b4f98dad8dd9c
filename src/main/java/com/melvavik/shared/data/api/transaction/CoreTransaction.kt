/*
 * Transaction record holding a CorePaymentType, signature text and the receipt details.
 */
package com.melvavik.shared.data.api.transaction

import com.melvavik.ono.common.modules.transaction.models.OnoReceiptInfo

data class CoreTransaction(
    val paymentType: CorePaymentType,
    val signature : String,
    val receiptInfo : OnoReceiptInfo)
