package com.melvavik.ono.common.modules.transaction.enums

/**
 * The states of a card transaction (TransactionState) or a QR transaction (QRTransactionState)
 */
interface ATransactionState {
    val postToCoreApprovedApi: Boolean
    val name: String
}
