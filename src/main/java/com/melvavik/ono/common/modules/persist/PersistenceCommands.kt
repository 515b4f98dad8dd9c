/*
 * Declares the command objects that the persistence state machine emits as effects, each carrying
 * the data one persistence step needs. The fields of each of the seven commands match the
 * parameters of the PersistenceServiceProtocol method with the like name, so each command lines up
 * with one service call. The state machine itself emits UserSawCompletedScreen,
 * GetStoredTransaction, RemoveDebugData and CheckUnresolvedTransactions.
 */
package com.melvavik.ono.common.modules.persist

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.timing.ActivityTimeline
import com.melvavik.ono.common.modules.transaction.models.ATransaction
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.store.Command

class PersistenceCommands : Command.Group() {

    data class SaveDebugData(
        val clientTransactionId: String?,
        val transaction: ATransaction?,
        val terminal: Terminal?,
        val activityTimeline: ActivityTimeline,
        val summarizedTiming: Map<String, Double>,
        val currentOnoSdkInstanceID : String = OnoSDK.currentInstanceID
    ) : Command.LoggedOnDebugOnlyContentOmitted(clientTransactionId)

    data class RemoveDebugData(
        val clientTransactionId: String
    ) : Command.LoggedOnDebugOnlyContentOmitted()

    data class CheckUnresolvedTransactions(
        val message: String
    ) : Command.LoggedOnDebugOnlyContentOmitted()

    data class RemoveFromUnresolvedList protected constructor(
        val clientTransactionId: String
    ) : Command.LoggedOnDebugOnlyContentOmitted(null)

    data class UserSawCompletedScreen(
        val clientTransactionId: String,
        val wasSuccess: Boolean
    ) : Command.FullContentOnLog()

    data class GetStoredTransaction(
        val clientTransactionId: String
    ) : Command.LoggedOnDebugOnlyContentOmitted()

    /**
     * Only the UUID and includeReceiptInfo go into the text passed to the superclass; the two
     * callbacks are left out of it.
     */
    data class LookupTransactionByClientId constructor(
        val clientTransactionUUID: String,
        val onComplete: (OnoTransactionLookupResult) -> (Unit),
        val onError: (ErrorDetails) -> (Unit),
        val includeReceiptInfo: Boolean
    ) : Command.ContentOmittedOnLogCommand("$clientTransactionUUID, includeReceiptInfo = $includeReceiptInfo")

}
