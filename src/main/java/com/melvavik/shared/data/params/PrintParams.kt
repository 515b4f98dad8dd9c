/*
 * Describes one print request tied to a client transaction ID. Merchant info, receipt info, the
 * signature bitmap and metadata are optional, and unlike the other params classes it is not
 * Serializable.
 */
package com.melvavik.shared.data.params

import android.graphics.Bitmap
import com.melvavik.ono.common.models.OnoMerchantInfo
import com.melvavik.ono.common.modules.print.enums.OnoReceiptType
import com.melvavik.ono.common.modules.transaction.enums.TransactionType
import com.melvavik.ono.common.modules.transaction.models.OnoReceiptInfo

data class PrintParams(
    val printRequestId: String,
    val clientTransactionId: String,
    val merchantInfo: OnoMerchantInfo?,
    val receiptInfo: OnoReceiptInfo?,
    val transactionType: TransactionType,
    val receiptType: OnoReceiptType,
    val signature: Bitmap?,
    val metadata: Map<String, String>?
)
