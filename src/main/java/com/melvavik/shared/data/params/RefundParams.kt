/*
 * Bundles a transaction id with its refund auth request as one Serializable value.
 */
package com.melvavik.shared.data.params

import com.melvavik.shared.data.api.refund.RefundAuthRequest

import java.io.Serializable

data class RefundParams(
    val transactionId: String,
    val request: RefundAuthRequest
): Serializable
