/*
 * Lookup wrapper whose data field holds exactly one CoreTransaction.
 */
package com.melvavik.shared.data.api.transaction

data class CoreTransactionLookupResult (
    val data : CoreTransaction
)
