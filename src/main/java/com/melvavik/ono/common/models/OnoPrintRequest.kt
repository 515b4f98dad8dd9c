/*
 * Carries what is needed to print one receipt: an id, merchant and receipt details, transaction
 * and receipt types, an optional signature image and optional metadata. Equality, hashing and
 * printing handle the signature by its byte content, because a plain array compares only by
 * identity.
 */
package com.melvavik.ono.common.models

import com.melvavik.ono.common.modules.print.enums.OnoReceiptType
import com.melvavik.ono.common.modules.transaction.enums.TransactionType
import com.melvavik.ono.common.modules.transaction.models.OnoReceiptInfo

class OnoPrintRequest(
    val id: String,
    private val merchantInfo: OnoMerchantInfo,
    val receiptInfo: OnoReceiptInfo,
    val transactionType: TransactionType,
    private val receiptType: OnoReceiptType,
    private val signature: ByteArray?,
    private val metadata: Map<String, String>?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnoPrintRequest) return false

        if (id != other.id) return false
        if (merchantInfo != other.merchantInfo) return false
        if (receiptInfo != other.receiptInfo) return false
        if (transactionType != other.transactionType) return false
        if (receiptType != other.receiptType) return false
        // contentEquals compares signature bytes rather than array identity. Two null signatures
        // count as equal, while null against non-null does not.
        if (!signature.contentEquals(other.signature)) return false
        if (metadata != other.metadata) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + merchantInfo.hashCode()
        result = 31 * result + receiptInfo.hashCode()
        result = 31 * result + transactionType.hashCode()
        result = 31 * result + receiptType.hashCode()
        // contentHashCode keeps the hash consistent with equals, so requests with equal signature
        // bytes hash alike; a null signature adds 0.
        result = 31 * result + (signature?.contentHashCode() ?: 0)
        result = 31 * result + (metadata?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // contentToString lists the bytes one by one, and a null signature prints as "null".
        return "OnoPrintRequest(id=$id, merchantInfo=$merchantInfo, receiptInfo=$receiptInfo, transactionType=$transactionType, receiptType=$receiptType, signature=${signature.contentToString()}, metadata=$metadata)"
    }
}
