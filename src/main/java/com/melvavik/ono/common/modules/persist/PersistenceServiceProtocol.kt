/*
 * Abstract contract for the component that carries out persistence commands, with one method per
 * PersistenceCommands type taking that command's fields. It extends Dispatcher, built from a
 * dispatch function taking an Action, so an implementation has a way to send actions back to the
 * store. Every method returns Unit, so onoLookupTransaction hands back its outcome only through
 * the onComplete or onError callbacks it receives.
 */
package com.melvavik.ono.common.modules.persist

import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.timing.ActivityTimeline
import com.melvavik.ono.common.modules.transaction.models.ATransaction
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Dispatcher

abstract class PersistenceServiceProtocol(dispatch: (Action) -> Unit) : Dispatcher(dispatch) {

    abstract fun saveDebugData(
        clientTransactionId: String?,
        transaction: ATransaction?,
        terminal: Terminal?,
        activityTimeline: ActivityTimeline,
        summarizedTiming: Map<String, Double>,
        currentOnoSdkInstanceID: String
    )

    abstract fun removeDebugData(clientTransactionId: String)

    abstract fun checkUnresolvedTransactions(message: String)

    abstract fun removeFromUnresolvedList(clientTransactionId: String)

    abstract fun getStoredTransaction(clientTransactionId: String)

    /**
     * includeReceiptInfo comes second here, while LookupTransactionByClientId declares it last.
     */
    abstract fun onoLookupTransaction(
        clientTransactionUUID: String,
        includeReceiptInfo: Boolean,
        onComplete: (OnoTransactionLookupResult) -> (Unit),
        onError: (ErrorDetails) -> (Unit)
    )

    abstract fun userSawCompletedScreen(clientTransactionId: String, wasSuccess: Boolean)

}
