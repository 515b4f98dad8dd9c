/*
 * Separates a sale of goods from a refund.
 */
package com.melvavik.ono.common.modules.transaction.enums

enum class TransactionType {
    GOODS, REFUND
}
