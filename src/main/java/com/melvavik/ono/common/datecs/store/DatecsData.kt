/*
 * Holds the Datecs store state: the client transaction id, its result and the connected terminal.
 * All three default to null, so DatecsData() is the empty state.
 */
package com.melvavik.ono.common.datecs.store

import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionResult
import com.melvavik.ono.common.store.StoreData

internal data class DatecsData(
    val clientTransactionId: String? = null,
    val transactionResult: OnoTransactionResult? = null,
    val currentlyConnectedTerminal: Terminal? = null,
) : StoreData
