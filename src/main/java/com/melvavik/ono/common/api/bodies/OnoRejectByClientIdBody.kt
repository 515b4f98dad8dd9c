/*
 * Holds the client and SDK transaction ids plus payment-method details for a reject request, and
 * exposes them as a string-keyed map through mappedData.
 */
package com.melvavik.ono.common.api.bodies

import com.melvavik.ono.common.modules.transaction.models.ATransaction

data class OnoRejectByClientIdBody(val clientTransactionId: String,
                                   val sdkTransactionId: String,
                                   val paymentMethodInfo: Map<String, String>) {
    constructor(transaction: ATransaction) : this(
        transaction.clientTransactionId,
        transaction.sdkTransactionId,
        mapOf("paymentMethod" to transaction.paymentType.onoSwitchName)
    )

    val mappedData: Map<String, Any>
        get() = mapOf("clientTransactionId" to this.clientTransactionId,
                      "sdkTransactionId" to this.sdkTransactionId,
                      "paymentMethodInfo" to this.paymentMethodInfo)
}
