/*
 * Describes a device login result as a kotlinx-serializable value with a nullable transaction
 * token, a nullable merchant and an optional error message.
 */
package com.melvavik.ono.common.modules.transaction.models

import kotlinx.serialization.Serializable

@Serializable
data class OnoDeviceLoginResult(
    val transactionToken: String?,
    val merchant: Merchant?,
    private val errorMessage: String? = null
) {
    /**
     * Only merchantId is public, yet every constructor field is serialized; a missing mcc decodes
     * as 0.
     */
    @Serializable
    data class Merchant(
        private val organizationId: String,
        val merchantId: String,
        private val name: String,
        private val city: String,
        private val region: String,
        private val country: String,
        private val postalCode: String,
        private val mcc: Int = 0
    )
}
