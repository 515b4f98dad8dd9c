package com.melvavik.ono.common.dspread.store

import com.melvavik.ono.common.dspread.enums.ConnectionStatus
import com.melvavik.ono.common.dspread.enums.TransactionStep
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TerminalConfig
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.store.StoreData

/**
 * Data for the Store of the dspread module.
 */
data class DspreadData(
    val connectionStatus: ConnectionStatus?,
    val transactionStep: TransactionStep?,
    val transactionAmountInCents: Long?,
    val transactionCurrency: OnoCurrency?,
    val transactionConfig: TransactionConfig,
    val presentationMode: PresentationMode,
    val tradeData: SensitiveMap?,
    val shownMessage: String?,
    val maximumMessageTimeout: Int,
    val defaultDelayTimeout: Int,
    val cardExistsDelayMillis: Long,
    val completedTransactionState: TransactionState?,
    val terminalConfig: TerminalConfig,
    val terminalKeptAwakeLength: Long?,
    val connectionsAttempted: Int,
    val currentlyConnectingTerminal: Terminal?,
    val isCurrentTerminalUpdating: Boolean,
    val statusCheckId: Int,
    val busyApplyingUpdate: AvailableUpdate?,
    val cardPresentationMode: CardPromptMode = CardPromptMode.TAP_INSERT_SWIPE,
    val emvConfigVersion: String? = null,
    val keySerialNumbers: SensitiveMap? = null,
    val keyCheckValues: Map<String, String>? = null,
    val keyData: SensitiveMap? = null,
    val clientTransactionID: String? = null
): StoreData
