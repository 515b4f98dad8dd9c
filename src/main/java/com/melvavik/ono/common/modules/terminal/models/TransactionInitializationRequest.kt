/*
 * Bundles the parameters for starting a transaction on a terminal, with tip handling grouped into
 * a nested TipData value.
 */
package com.melvavik.ono.common.modules.terminal.models

import com.melvavik.ono.common.models.DateTime
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.transaction.enums.TransactionType

/**
 * createdTime defaults to a fresh ISO 8601 timestamp, taken each time an instance is built without
 * it.
 */
data class TransactionInitializationRequest(
    val amount: Long,
    val transactionType: TransactionType,
    val clientTransactionUUID: String,
    val currency: String,
    val initiatedBy: TransactionInitiator,
    val tipData: TipData,
    val metadata: Map<String, String>?,
    val createdTime: String = DateTime().currentWithISO8601()
) {
    /**
     * Both flags default to false, so only tippingCfg must be supplied.
     */
    data class TipData(
        val tippingCfg: TippingCfg,
        val isAbortTipping: Boolean = false,
        val wasEnteredOnCardMachine: Boolean = false
    )
}
