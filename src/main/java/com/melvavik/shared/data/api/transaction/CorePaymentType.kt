package com.melvavik.shared.data.api.transaction

/**
 * How a core transaction was paid (receiptInfo's paymentType), by the same names as PaymentType.
 */
enum class CorePaymentType {
    CARD,
    MASTERPASS,
    CASH
}
