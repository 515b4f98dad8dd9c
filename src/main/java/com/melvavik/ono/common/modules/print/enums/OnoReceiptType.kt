/*
 * Receipt types: customer, merchant, or both together.
 */
package com.melvavik.ono.common.modules.print.enums

enum class OnoReceiptType {
    CUSTOMER,
    MERCHANT,
    BOTH
}
