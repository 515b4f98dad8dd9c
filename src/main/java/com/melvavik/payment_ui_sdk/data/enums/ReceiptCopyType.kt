/*
 * Selects receipt copies (customer, merchant or both), each mapped one-to-one onto Ono's
 * OnoReceiptType.
 */
package com.melvavik.payment_ui_sdk.data.enums

import com.melvavik.ono.common.modules.print.enums.OnoReceiptType

enum class ReceiptCopyType {

    CUSTOMER,
    MERCHANT,
    BOTH;

    fun toOnoReceiptType() = when (this) {
        CUSTOMER -> OnoReceiptType.CUSTOMER
        MERCHANT -> OnoReceiptType.MERCHANT
        BOTH -> OnoReceiptType.BOTH
    }
}
