/*
 * Builds the finalization request body. It holds either a QR code under "masterpassInfo" or an
 * unwrapped card TLV under "cardInfo", together with the transaction ids and an attempt count.
 */
package com.melvavik.ono.common.api.bodies

import com.melvavik.ono.common.models.SensitiveString

data class OnoFinalizationBody(
    val clientTransactionId: String,
    val transactionId: String,
    val sdkTransactionId: String?,
    val paymentMethodInfo: Map<String, Map<String, String?>>,
    val attempt: Int = 0
) {

    /**
     * The QR-code constructor leaves attempt at its default of 0.
     */
    constructor(
        clientTransactionId: String,
        transactionId: String,
        sdkTransactionId: String?,
        qrCode: String?
    ) : this(
        clientTransactionId = clientTransactionId,
        transactionId = transactionId,
        sdkTransactionId = sdkTransactionId,
        paymentMethodInfo = mapOf("masterpassInfo" to mapOf("code" to qrCode))
    )

    /**
     * Unwraps the SensitiveString, so a null TLV sends "tlv" mapped to null.
     */
    constructor(
        clientTransactionId: String,
        transactionId: String,
        sdkTransactionId: String?,
        finalizationTLV: SensitiveString?,
        attempt: Int
    ) : this(
        clientTransactionId = clientTransactionId,
        transactionId = transactionId,
        sdkTransactionId = sdkTransactionId,
        paymentMethodInfo = mapOf("cardInfo" to mapOf("tlv" to finalizationTLV?.value)),
        attempt = attempt
    )

    /**
     * Leaves out attempt, so the attempt count is never part of the map.
     */
    val mappedData: Map<String, Any?>
        get() {
            return mapOf(
                "clientTransactionId" to clientTransactionId,
                "transactionId" to transactionId,
                "sdkTransactionId" to sdkTransactionId,
                "paymentMethodInfo" to paymentMethodInfo
            )
        }

    /**
     * Masks the whole body when it is turned into a string.
     */
    override fun toString(): String {
        return "***"
    }
}
