/*
 * Routes persistence commands to a PersistenceServiceProtocol. Each known command type is unpacked
 * field by field into the matching service call, and any return value from that call is discarded.
 * For a lookup by client id, the command's onComplete and onError callbacks are handed straight to
 * the service, so results reach the caller through them rather than through this driver. Commands
 * of any other type fall through to unhandledOrIgnored, tagged with PersistenceCommands::class.
 * The driver keeps no state of its own beyond the service it was built with.
 */
package com.melvavik.ono.common.modules.persist

import com.melvavik.ono.common.modules.persist.PersistenceCommands.CheckUnresolvedTransactions
import com.melvavik.ono.common.modules.persist.PersistenceCommands.LookupTransactionByClientId
import com.melvavik.ono.common.modules.persist.PersistenceCommands.RemoveDebugData
import com.melvavik.ono.common.modules.persist.PersistenceCommands.RemoveFromUnresolvedList
import com.melvavik.ono.common.modules.persist.PersistenceCommands.SaveDebugData
import com.melvavik.ono.common.modules.persist.PersistenceCommands.UserSawCompletedScreen
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver

/**
 * The service is injected once and is the only collaborator.
 */
class PersistenceCommandDriver(
    private val persistenceService: PersistenceServiceProtocol
) : CommandDriver() {

    /**
     * The when branches call methods whose result types may differ, and the annotation silences
     * the implicit cast to Any that this can raise.
     */
    @Suppress("IMPLICIT_CAST_TO_ANY")
    override fun receiveCommand(command: Command) {
        // Branch order does not matter because each command class is matched by exact type. In the
        // lookup branch, clientTransactionUUID is passed by name into onoLookupTransaction.
        when (command) {
            is SaveDebugData -> persistenceService.saveDebugData(
                command.clientTransactionId,
                command.transaction,
                command.terminal,
                command.activityTimeline,
                command.summarizedTiming,
                command.currentOnoSdkInstanceID
            )
            is RemoveDebugData -> persistenceService.removeDebugData(command.clientTransactionId)
            is CheckUnresolvedTransactions -> persistenceService.checkUnresolvedTransactions(command.message)
            is RemoveFromUnresolvedList -> persistenceService.removeFromUnresolvedList(command.clientTransactionId)
            is UserSawCompletedScreen -> persistenceService.userSawCompletedScreen(
                command.clientTransactionId,
                command.wasSuccess
            )

            is PersistenceCommands.GetStoredTransaction -> persistenceService.getStoredTransaction(
                clientTransactionId = command.clientTransactionId
            )
            is LookupTransactionByClientId -> persistenceService.onoLookupTransaction(
                clientTransactionUUID = command.clientTransactionUUID,
                includeReceiptInfo = command.includeReceiptInfo,
                onComplete = command.onComplete,
                onError = command.onError
            )
            else -> unhandledOrIgnored(command, PersistenceCommands::class)
        }
    }
}
