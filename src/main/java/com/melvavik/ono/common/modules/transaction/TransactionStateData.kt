/*
 * Immutable snapshot of transaction state implementing StoreData; the data class gives value
 * equality and a copy function for changed fields.
 */
package com.melvavik.ono.common.modules.transaction

import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TerminalConfig
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.store.StoreData

/**
 * Only terminalConfig is non-null; transaction, terminal and terminalUpdateAvailable accept null,
 * and the last two flags default to true and false when omitted.
 */
data class TransactionStateData(
    val transaction: Transaction?,
    val terminal: Terminal?,
    val terminalConfig: TerminalConfig,
    val terminalUpdateAvailable: Boolean?,
    val onoIncludeReceiptInfo: Boolean = true,
    val statelessTransaction: Boolean = false,
) : StoreData
