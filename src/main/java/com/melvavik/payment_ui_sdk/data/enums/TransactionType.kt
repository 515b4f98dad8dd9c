/*
 * Distinguishes the two transaction kinds, GOODS and REFUND.
 */
package com.melvavik.payment_ui_sdk.data.enums

enum class TransactionType {
    GOODS,
    REFUND
}
