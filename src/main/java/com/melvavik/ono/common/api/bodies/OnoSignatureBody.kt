/*
 * Holds a transaction's signature submission and exposes it as a string-keyed map.
 */
package com.melvavik.ono.common.api.bodies

import com.melvavik.ono.common.modules.transaction.models.Signature

data class OnoSignatureBody(val clientTransactionId: String,
                            val transactionId: String,
                            val signature: Signature,
                            val attempt: Int) {

    /**
     * attempt is left out of this map, and the signature goes in as its serialized string rather
     * than the object.
     */
    val mappedData: Map<String, Any>
        get() = mapOf("clientTransactionId" to this.clientTransactionId,
                      "transactionId" to this.transactionId,
                      "signature" to signature.serializedString)
}
