/*
 * Defines the actions the Datecs store dispatches for terminal connection changes, transaction
 * outcomes, authorization and response timeouts. Every action except TransactionResponseTimeout
 * logs its full content. TransactionResponseTimeout is instead a scheduled action that passes the
 * terminal serial number to ScheduledAction.
 */
package com.melvavik.ono.common.datecs.store

import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TerminalInfo
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionResult
import com.melvavik.ono.common.store.Action

sealed class DatecsActions : Action.Group() {
    data class TerminalConnected(val terminal: Terminal, val terminalInfo: TerminalInfo, val serialNumber: String) : Action.FullContentOnLog()
    data class TerminalDisconnected(val message: String?) : Action.FullContentOnLog()
    data class TerminalConnectionFailed(val message: String) : Action.FullContentOnLog()

    /**
     * result defaults to null, so an outcome can be reported with only a state and a message.
     */
    data class TransactionCompleted(
            val transactionState: TransactionState,
            val message: String,
            val result: OnoTransactionResult? = null
    ) : Action.FullContentOnLog()

    /**
     * The TLV payload is carried as a SensitiveString rather than a plain String.
     */
    data class TransactionAuthorize(val presentation: PresentationMode, val tlv: SensitiveString) : Action.FullContentOnLog()

    data class TransactionResponseTimeout(val serialNumber: String) : Action.ScheduledAction(serialNumber)
}
