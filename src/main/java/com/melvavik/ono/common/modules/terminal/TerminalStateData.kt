/*
 * Holds the immutable state of the terminal module inside the store. This covers the found
 * terminals keyed by string, the current terminal, the connection flags and any pending
 * transaction request. connectionError and requestingKCV are private, so outside code cannot read
 * them, but they still take part in equals, hashCode and copy.
 */
package com.melvavik.ono.common.modules.terminal

import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TransactionInitializationRequest
import com.melvavik.ono.common.store.StoreData

data class TerminalStateData(
        val availableTerminals: Map<String, Terminal>,
        val currentTerminal: Terminal?,
        val connectingAnyAvailableTerminal: Boolean,
        private val connectionError: String?,
        val shouldTransactWithRequest: TransactionInitializationRequest?,
        val connectNextAvailableTerminal: Boolean,
        private val requestingKCV: Boolean?
) : StoreData
