/*
 * Gathers a transaction's state, timing, terminal and error details into one flat map for debug
 * reporting. The sources are held privately, and getMappedDebugData reads them afresh on each
 * call. It layers global logger metadata first, then timing figures, then a fixed set of named
 * entries.
 */
package com.melvavik.ono.common.modules.core.models

import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.DateTime
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TerminalConfig
import com.melvavik.ono.common.modules.timing.ActivityTimeline
import com.melvavik.ono.common.modules.transaction.enums.PaymentProcessor
import com.melvavik.ono.common.modules.transaction.models.ATransaction
import com.melvavik.ono.common.modules.transaction.models.TransactionError
import java.util.Locale

data class DebuggingInfo(
    private val timeline: ActivityTimeline,
    private val paymentProcessor: PaymentProcessor,
    private val transaction: ATransaction,
    private val terminal: Terminal?,
    private val summarizedTiming: Map<String, Double>,
    private val terminalConfig: TerminalConfig?,
    private val transactionError: TransactionError?
) {
    fun getMappedDebugData(): Map<String, Any?> {
        val metaData = mutableMapOf<String, Any?>().apply {
            // Timing is added after the global metadata, so a timing key with the same name
            // replaces the metadata value.
            putAll(Logger.globalMetadata)
            putAll(summarizedTiming)
        }
        // The right-hand map wins on key clashes, so these fixed keys override any metadata or
        // timing entry with the same name. A null terminal, config or error still leaves its key
        // in the map, with a null value.
        return metaData + mapOf(
            "transactionState" to transaction.state.name.lowercase(Locale.ROOT),
            "transactionCreated" to transaction.createdTime,
            "occurredAt" to DateTime().currentWithISO8601(),
            "internalDescription" to transaction.internalDescription(),
            "userDescription" to transaction.userDescription(),
            "timeline" to timeline.timelineDebugInfo,
            "paymentProcessor" to paymentProcessor.name,
            "transaction" to transaction.getTransactionDebugInfo(),
            "accessory" to terminal?.getTerminalDebugInfo(),
            "terminalConfig" to terminalConfig?.toMap(),
            "transactionError" to transactionError?.toMap()
        )
    }
}
