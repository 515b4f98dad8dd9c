/*
 * Relays every TerminalListener callback to a single listener that can be replaced, and wraps each
 * call in dispatchOnMain. Callbacks arrive in two ways: direct calls, such as those from
 * TerminalCommandDriver, and the storeListeners list, whose handlers feed the found-terminals,
 * current-terminal and connecting-flag callbacks. The listener field is read inside each
 * dispatched block when that block runs, not when the callback is made. So a listener swapped in
 * or cleared in between is the one that is used, or the call goes nowhere.
 */
package com.melvavik.ono.common.modules.terminal

import com.melvavik.ono.common.dispatchOnMain
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.store.StoreListener

class TerminalListenerHandler : TerminalListener {

    /**
     * While this is null, every callback is dropped silently through the safe call in its block.
     */
    private var listener: TerminalListener? = null

    fun setListener(listener: TerminalListener?) {
        this.listener = listener
    }

    override fun foundTerminalsUpdated(foundTerminals: Map<String, Terminal>) {
        dispatchOnMain { listener?.foundTerminalsUpdated(foundTerminals) }
    }

    override fun startingConnectionErrorOccurred(errorMessage: String) {
        dispatchOnMain { listener?.startingConnectionErrorOccurred(errorMessage) }
    }

    override fun currentTerminalUpdated(terminal: Terminal?) {
        dispatchOnMain { listener?.currentTerminalUpdated(terminal) }
    }

    override fun terminalConnected(terminal: Terminal) {
        dispatchOnMain { listener?.terminalConnected(terminal) }
    }

    override fun terminalDisconnected(serialNumber: String?) {
        dispatchOnMain { listener?.terminalDisconnected(serialNumber) }
    }

    override fun updateConnectingToAnyAvailableTerminal(connecting: Boolean) {
        dispatchOnMain { listener?.updateConnectingToAnyAvailableTerminal(connecting) }
    }

    override fun tipEntered(tipAmountInCents: Int) {
        dispatchOnMain { listener?.tipEntered(tipAmountInCents) }
    }

    override fun tipEntryFailed(errorMessage: String) {
        dispatchOnMain { listener?.tipEntryFailed(errorMessage) }
    }

    override fun updateFinished(availableUpdate: AvailableUpdate, wasSuccessful: Boolean, errorMessage: String?) {
        dispatchOnMain { listener?.updateFinished(availableUpdate, wasSuccessful, errorMessage) }
    }

    override fun terminalWithAddressNotFound(address: String) {
        dispatchOnMain { listener?.terminalWithAddressNotFound(address) }
    }

    override fun pairingFailed(errorMessage: String) {
        dispatchOnMain { listener?.pairingFailed(errorMessage) }
    }

    /**
     * Each StoreListener pairs a selector over store state with a handler that feeds one of the
     * callbacks above. The casts require the selectors to yield a Map, a nullable Terminal and a
     * Boolean, and the third selector also requires the current state to be a TerminalStateData.
     */
    val storeListeners = listOf(
            StoreListener({TerminalStateMachine.getAvailableTerminals(it)}) { foundTerminalsUpdated(it as Map<String, Terminal>) },
            StoreListener({TerminalStateMachine.getCurrentTerminal(it)}) { currentTerminalUpdated(it as Terminal?) },
            StoreListener({(TerminalStateMachine.getCurrentState(it) as TerminalStateData).connectingAnyAvailableTerminal}) { updateConnectingToAnyAvailableTerminal(it as Boolean) }
    )
}
