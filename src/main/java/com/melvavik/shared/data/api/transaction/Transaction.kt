/*
 * Transaction record with a BigDecimal amount, an optional tip and its owning User. Currency,
 * method, state and type are kept as plain strings.
 */
package com.melvavik.shared.data.api.transaction

import java.math.BigDecimal

data class Transaction(
    val amount: BigDecimal,
    val tipAmount: BigDecimal?,
    val clientTransactionUUID: String,
    val currency: String,
    val paymentMethod: String,
    val uuid: String,
    val user: User,
    val transactionState: String,
    val paymentType: String,
)
