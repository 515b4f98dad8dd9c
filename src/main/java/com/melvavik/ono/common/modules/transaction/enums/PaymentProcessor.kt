package com.melvavik.ono.common.modules.transaction.enums

/**
 * The processor a transaction went through, reported to Core by name
 */
enum class PaymentProcessor {
    ONO
}
