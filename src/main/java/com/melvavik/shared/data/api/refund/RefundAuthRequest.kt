package com.melvavik.shared.data.api.refund

/**
 * Request payload for authorizing a refund.
 */
data class RefundAuthRequest(
    val email: String,
    val password: String,
    val amountInCents: Long? = null,
)
