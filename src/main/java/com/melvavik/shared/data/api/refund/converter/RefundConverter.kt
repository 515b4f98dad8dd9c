/*
 * Builds a RefundInfo from the original transaction in a refund response, with the amount in
 * cents, an OnoCurrency and a payment type derived from the method text.
 */
package com.melvavik.shared.data.api.refund.converter

import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PaymentType
import com.melvavik.shared.data.api.refund.RefundInfo
import com.melvavik.shared.data.api.refund.RefundResponse

object RefundConverter {
    fun fromResponse(response: RefundResponse): RefundInfo = RefundInfo(
        amountInCents = response.data.originalTransaction.amount * 100L,
        clientTransactionUUID = response.data.originalTransaction.clientTransactionUUID,
        currency = OnoCurrency.value(response.data.originalTransaction.currency),
        paymentMethod = when (response.data.originalTransaction.paymentMethod.contains("card")) {
            true -> PaymentType.CARD
            false -> PaymentType.MASTERPASS
        },
    )
}
