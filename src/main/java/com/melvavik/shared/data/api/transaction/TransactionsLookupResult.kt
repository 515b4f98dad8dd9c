/*
 * Lookup wrapper holding the list of transactions that a query returns.
 */
package com.melvavik.shared.data.api.transaction

data class TransactionsLookupResult (
    val transactions : List<Transaction>
)
