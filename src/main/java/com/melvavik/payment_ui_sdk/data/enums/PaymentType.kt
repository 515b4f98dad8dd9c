/*
 * Converts payment types to and from Ono's PaymentType; QR pairs with MASTERPASS both ways.
 */
package com.melvavik.payment_ui_sdk.data.enums

import com.melvavik.ono.common.modules.transaction.enums.PaymentType as OnoPaymentType

enum class PaymentType {

    CASH,
    CARD,
    QR;

    fun toOnoPaymentType() = when (this) {
        CASH -> OnoPaymentType.CASH
        CARD -> OnoPaymentType.CARD
        QR -> OnoPaymentType.MASTERPASS
    }

    companion object {
        /**
         * Other values match by name; an unmatched name makes valueOf throw.
         */
        fun from(onoPaymentType: OnoPaymentType) = when (onoPaymentType) {
            OnoPaymentType.MASTERPASS -> QR
            else -> valueOf(onoPaymentType.name)
        }
    }
}
