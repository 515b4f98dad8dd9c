/*
 * Keeps JSON records of in-flight payment transactions in key-value storage so that transactions
 * cut off by a restart can be reported later. saveDebugData writes the active transaction under
 * "current_transaction", userSawCompletedScreen records which final screen was shown, and
 * removeDebugData clears it. checkUnresolvedTransactions moves a current record left by another
 * SDK instance to an "unresolved_<id>" key, then dispatches an approved or failed background
 * report for every unresolved record. lookupTransaction answers locally with a failure when a
 * stored record shows the transaction failed, and otherwise dispatches a remote lookup. Records in
 * the older V1 layout are upgraded in memory when read.
 */
package com.melvavik.ono.common.persist

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.logging.LogLevel
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.core.CoreCommands
import com.melvavik.ono.common.modules.core.models.DebuggingInfo
import com.melvavik.ono.common.modules.logging.LoggingCommands
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.persist.enums.ShownFinalScreen
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.timing.ActivityTimeline
import com.melvavik.ono.common.modules.transaction.enums.PaymentProcessor
import com.melvavik.ono.common.modules.transaction.enums.PaymentType
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.ATransaction
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.modules.transaction.models.Unclassified
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.utils.Messages
import com.melvavik.ono.common.uuidString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Storage is the only state; every outbound effect goes through dispatch, so reports and lookups
 * run wherever the dispatched actions are handled.
 */
class PersistenceDriver(private val persist: IPersistentStorage, val dispatch: (Action) -> Unit) {
    val TAG = OnoSDK.loggingTag("persist", "PersistenceDriver")

    fun checkUnresolvedTransactions(message: String) {
        val currentTransactionString = persist.get("current_transaction")
        val potentiallyUnresolvedTransaction = currentTransactionString?.let { currentTransactionJsonString -> storedTransaction(currentTransactionJsonString) }
        potentiallyUnresolvedTransaction?.let { unresolvedTransaction ->
            if (unresolvedTransaction.sdkInstanceID == OnoSDK.currentInstanceID) {
                Logger.d(TAG, "Transaction(${unresolvedTransaction.clientTransactionId}) was created by the current instance of OnoSDK, thus skipping it from the current transaction resolutions assuming that it is still in progress")
            } else {
                // Records from an earlier instance move to a per-transaction key, so a new
                // saveDebugData cannot overwrite them.
                val unresolvedTransactionKey = "unresolved_" + unresolvedTransaction.clientTransactionId
                val unresolvedTransactionString = Json.encodeToString(unresolvedTransaction)
                persist.put(
                    key = unresolvedTransactionKey,
                    value = unresolvedTransactionString
                )
                // The record is removed only after the put, so a failure in between leaves it
                // under both keys instead of losing it.
                persist.remove("current_transaction")
            }
        }

        // Keys are read after the move above, so a record that was just moved is reported in this
        // same pass.
        val storageKeys = persist.keys()
        if (storageKeys.isEmpty()) {
            Logger.d(TAG, "There are no persisted transactions that needs to be resolved.")
            return
        }

        storageKeys.forEach { key ->
            if (key.contains("unresolved_")) {
                val storedTransactionJsonString = persist.get(key) ?: return@forEach
                // Records that vanished or that decode in neither format are skipped silently.
                val storedTransaction = storedTransaction(storedTransactionJsonString) ?: return@forEach

                if (storedTransaction.isApprovedState()) {
                    resolvedApprovedStoredTransaction(storedTransaction, key)
                } else {
                    // Non-approved records are reported as failed with their debug data unchanged,
                    // and their logs are uploaded at DEBUG level.
                    dispatch(CoreCommands.BackgroundTransactionFailed(storedTransaction.clientTransactionId, storedTransaction.debugData))
                    dispatch(LoggingCommands.UploadLogs(storedTransaction.clientTransactionId, LogLevel.DEBUG))
                }
            }
        }
    }

    /**
     * Reports an approved record as approved only if the approved final screen was shown.
     * Otherwise it reports a failure and rewrites the stored record so that its debug data carries
     * the error markers.
     */
    private fun resolvedApprovedStoredTransaction(storedTransaction: StoredTransaction, storageKey: String) {
        val didShowCompletedScreen = storedTransaction.wasApprovedCompleteScreenShown()
        val clientTransactionId = storedTransaction.clientTransactionId
        val debugDataJSON: String

        if (didShowCompletedScreen) {
            debugDataJSON = storedTransaction.debugData
        } else {
            // These entries mark the report as an error and say why the approved transaction is
            // being treated as failed.
            val errorDebugValues = mapOf(
                "transactionState" to JsonPrimitive(TransactionState.ERROR.name.lowercase()),
                "internalDescription" to JsonPrimitive("Attempting to reverse the transaction because the TRANSACTION APPROVED final screen was not shown to the user.")
            )
            debugDataJSON = try {
                // Map.plus lets the right side win, so an existing transactionState key is
                // replaced. For example, {"transaction":{…},"transactionState":"approved"} becomes
                // {"transaction":{…},"transactionState":"error","internalDescription":"…"}.
                val jsonDebugValues = Json.decodeFromString<Map<String, JsonElement>>(storedTransaction.debugData).plus(
                    errorDebugValues
                )
                // The rewritten debug data is saved back under the same key, so the stored record
                // matches what was reported.
                jsonDebugValues.toJsonElement().toString().also {
                    val resolvedStoredTransaction = storedTransaction.copy(debugData = it)
                    persist.put(key = storageKey, value = Json.encodeToString(resolvedStoredTransaction))
                }
            } catch (err: Exception) {
                Logger.d(
                    TAG, "The stored transaction debug data is malformed, reporting it to core with minimal data."
                )
                // The unreadable original is kept as a raw string under brokenData, next to
                // identifiers taken from the record's own fields.
                val brokenDebugData = mapOf(
                    "paymentMethod" to storedTransaction.paymentMethod,
                    "clientTransactionId" to storedTransaction.clientTransactionId,
                    "sdkTransactionId" to storedTransaction.sdkUniqueTransactionId,
                    "paymentProcessor" to PaymentProcessor.ONO.name,
                    "state" to TransactionState.ERROR.name.lowercase(),
                    "brokenData" to storedTransaction.debugData
                )
                // The result is shaped like
                // {"transactionState":"error","internalDescription":"…","transaction":{"paymentMethod":…,"brokenData":"…"}}.
                val debugData = errorDebugValues.plus(
                    "transaction" to brokenDebugData.toJsonElement()
                )
                debugData.toJsonElement().toString().also {
                    val resolvedStoredTransaction = storedTransaction.copy(debugData = it)
                    persist.put(key = storageKey, value = Json.encodeToString(resolvedStoredTransaction))
                }
            }
        }

        // Approved reports upload logs at INFO level and failed ones at DEBUG level.
        if (didShowCompletedScreen) {
            dispatch(CoreCommands.BackgroundTransactionApproved(clientTransactionId, debugDataJSON))
            dispatch(LoggingCommands.UploadLogs(clientTransactionId, LogLevel.INFO))
        } else {
            dispatch(CoreCommands.BackgroundTransactionFailed(clientTransactionId, debugDataJSON))
            dispatch(LoggingCommands.UploadLogs(clientTransactionId, LogLevel.DEBUG))
        }
    }

    /**
     * Returns null when the text decodes in neither format, so callers treat corrupt records the
     * same as missing ones.
     */
    private fun storedTransaction(storedTransactionJsonString: String): StoredTransaction? = runCatching {
        Json.decodeFromString<StoredTransaction>(storedTransactionJsonString)
    }.getOrNull() ?: runCatching {
        // Fall back to the older V1 format, which has no SDK transaction id or payment type.
        val storedTransactionV1 = Json.decodeFromString<StoredTransaction.StoredTransactionV1>(storedTransactionJsonString)
        storedTransactionFromV1(storedTransactionV1)
    }.getOrNull()

    /**
     * Rebuilds a current-format record from V1 data. It takes the SDK transaction id and the
     * payment type from debugData's "transaction" object, falling back to uuidString() and the
     * card switch name. completedScreen is matched by enum name ignoring case, so "tx_success"
     * becomes TX_SUCCESS and an unknown name becomes null.
     */
    private fun storedTransactionFromV1(storedTransactionV1: StoredTransaction.StoredTransactionV1): StoredTransaction {
        val transactionIds = runCatching {
            val transactionJson = Json.decodeFromString<Map<String, JsonElement>>(storedTransactionV1.debugData)["transaction"] as? JsonObject
            val sdkTransactionId = transactionJson?.get("sdkTransactionId")?.jsonPrimitive?.content
            val paymentType = transactionJson?.get("paymentType")?.jsonPrimitive?.content
            sdkTransactionId to paymentType
        }.onFailure {
            Logger.w(TAG, "The debug data for a stored transaction is not a valid JSON")
            it.printStackTrace()
        }.getOrNull() ?: (null to null)
        return StoredTransaction(
            clientTransactionId = storedTransactionV1.transactionId,
            debugData = storedTransactionV1.debugData,
            state = storedTransactionV1.state,
            completedScreen = ShownFinalScreen.entries.firstOrNull { entry ->
                entry.name.equals(storedTransactionV1.completedScreen, ignoreCase = true)
            },
            timeStamp = storedTransactionV1.timeStamp,
            sdkUniqueTransactionId = transactionIds.first ?: uuidString(),
            paymentMethod = transactionIds.second ?: PaymentType.CARD.onoSwitchName
        )
    }

    /**
     * Does nothing when transaction is null. The new record has no completed screen yet, and its
     * state is the lowercase enum name, which the lookup code compares against.
     */
    fun saveDebugData(transaction: ATransaction?, terminal: Terminal?, activityTimeline: ActivityTimeline, summarizedTiming: Map<String, Double>, currentOnoSdkInstanceID: String) {
        transaction?.run {
            val debugData = DebuggingInfo(activityTimeline, PaymentProcessor.ONO, transaction, terminal, summarizedTiming, null, transaction.transactionError)
            val storedTransaction = StoredTransaction(
                clientTransactionId = clientTransactionId,
                debugData = debugData.getMappedDebugData().toJsonElement().toString(),
                state = state.name.lowercase(),
                completedScreen = null,
                timeStamp = Logger.currentTimeMillis.toFloat(),
                sdkInstanceID = currentOnoSdkInstanceID,
                sdkUniqueTransactionId = sdkTransactionId,
                paymentMethod = paymentType.onoSwitchName
            )

            // If a different transaction is still current, it is kept as unresolved before being
            // overwritten. A save for the same id simply replaces the record.
            persist.get("current_transaction")?.let { currentTransactionString ->
                currentTransactionString.let { currentTransactionJsonString -> storedTransaction(currentTransactionJsonString) }
                    ?.takeIf { it.clientTransactionId != clientTransactionId }
                    ?.let { unresolvedTransaction ->
                        persist.put(
                            key = "unresolved_" + unresolvedTransaction.clientTransactionId,
                            value = Json.encodeToString(unresolvedTransaction)
                        )
                    }
            }
            persist.put("current_transaction", Json.encodeToString(storedTransaction))
        }
    }

    /**
     * Only updates the current record, and only when its id matches. With no current record, or
     * one that does not decode, nothing happens. A mismatch is only logged.
     */
    fun userSawCompletedScreen(clientTransactionId: String, wasSuccess: Boolean) {
        persist.get("current_transaction")?.let { currentTransactionString ->
            currentTransactionString.let { currentTransactionJsonString -> storedTransaction(currentTransactionJsonString) }
                ?.let { currentTransaction ->
                    if (currentTransaction.clientTransactionId == clientTransactionId) {
                        // The timestamp is refreshed so that it reflects when the final screen was
                        // shown, not when the debug data was saved.
                        val updatedTransaction = currentTransaction.copy(
                            completedScreen = if (wasSuccess) ShownFinalScreen.TX_SUCCESS else ShownFinalScreen.TX_FAILURE,
                            timeStamp = Logger.currentTimeMillis.toFloat()
                        )
                        persist.put("current_transaction", Json.encodeToString(updatedTransaction))
                    } else {
                        Logger.w(TAG, "userSawCompletedScreen for Transaction(${clientTransactionId}) different from CURRENT Transaction(${currentTransaction.clientTransactionId})")
                    }
                }
        }
    }

    /**
     * The current record is cleared only if it belongs to this id. The unresolved entry for the id
     * is removed in every case.
     */
    fun removeDebugData(clientTransactionId: String) {
        persist.get("current_transaction")?.let { currentTransactionString ->
            currentTransactionString.let { currentTransactionJsonString -> storedTransaction(currentTransactionJsonString) }
                ?.takeIf { it.clientTransactionId == clientTransactionId }
                ?.let {
                    persist.remove("current_transaction")
                }
        }

        persist.remove("unresolved_" + clientTransactionId)
    }

    fun removeFromUnresolvedList(clientTransactionId: String) {
        persist.remove("unresolved_" + clientTransactionId)
    }

    /**
     * The unresolved entry takes priority. The current_transaction fallback is returned whatever
     * its clientTransactionId.
     */
    fun getStoredTransaction(clientTransactionId: String): StoredTransaction? =
        (persist.get("unresolved_" + clientTransactionId) ?: persist.get("current_transaction"))
            ?.let { storedTransactionJsonString ->
                storedTransaction(storedTransactionJsonString)
            }

    /**
     * An unresolved record of any state is passed on to lookupResolved. The current record counts
     * only if its id matches, its state is a completed state and it is not approved.
     */
    fun lookupTransaction(
        clientTransactionUUID: String,
        includeReceiptInfo: Boolean,
        onComplete: (OnoTransactionLookupResult) -> Unit,
        onError: (ErrorDetails) -> Unit
    ) {
        val unresolvedStoredTransaction: StoredTransaction? =
            persist.get("unresolved_" + clientTransactionUUID)
                ?.let { storedTransactionJsonString ->
                    storedTransaction(storedTransactionJsonString)
                }
        if (unresolvedStoredTransaction != null) {
            return lookupResolved(unresolvedStoredTransaction, clientTransactionUUID, includeReceiptInfo, onComplete, onError)
        }

        // Only a completed, non-approved current transaction for this id counts as resolved locally.
        val currentStoredTransaction =
            persist.get("current_transaction")
                ?.let { currentTransactionJsonString ->
                    storedTransaction(currentTransactionJsonString)
                        ?.takeIf { it.clientTransactionId == clientTransactionUUID }
                }
                ?.takeIf { it.state.lowercase() in TransactionState.completedStates.map { state -> state.name.lowercase() } }
                ?.takeUnless(StoredTransaction::isApprovedState)

        // A null here makes lookupResolved fall through to the remote lookup.
        return lookupResolved(currentStoredTransaction, clientTransactionUUID, includeReceiptInfo, onComplete, onError)
    }

    /**
     * The remote lookup runs when nothing was found locally or when the approved screen was shown.
     * Any other record fails at once without a lookup; for example, an unresolved approved record
     * whose screen was not shown returns TRANSACTION_FAILED.
     */
    private fun lookupResolved(
        resolved: StoredTransaction?,
        clientTransactionUUID: String,
        includeReceiptInfo: Boolean,
        onComplete: (OnoTransactionLookupResult) -> Unit,
        onError: (ErrorDetails) -> Unit
    ) {
        if (resolved == null || resolved.wasApprovedCompleteScreenShown()) {
            dispatch(OnoActions.LookupTransactionByClientId(clientTransactionUUID, onComplete, onError, includeReceiptInfo))
        } else {
            onError(
                Unclassified.Failed(
                    Messages.Error.TRANSACTION_FAILED,
                    "Found a failed transaction from the persisted unresolved transaction data"
                )
            )
        }
    }
}

/**
 * Entries with non-String keys or null values are dropped, nested maps and iterables are converted
 * recursively, and unknown types become their toString text. For example, {"a":1, 2:"x", "b":null,
 * "c":[1,"y"]} becomes {"a":1,"c":[1,"y"]}.
 */
fun Map<*, *>.toJsonElement() : JsonElement  {
    return JsonObject(mapNotNull { (key, value) ->
        if (key is String) {
            if (value == null) return@mapNotNull null
            when(value) {
                is JsonElement -> key to value
                is Number -> key to JsonPrimitive(value)
                is String -> key to JsonPrimitive(value)
                is Boolean -> key to JsonPrimitive(value)
                is Iterable<*> -> key to value.toJsonElement()
                is Map<*, *> -> key to value.toJsonElement()
                else -> key to JsonPrimitive(value.toString())
            }
        } else null
    }.toMap())
}

/**
 * Nothing is dropped here, because the lambda never returns null. A null element reaches the else
 * branch and becomes the string "null", so [1, null] gives [1,"null"], unlike map values, which
 * are omitted.
 */
fun Iterable<*>.toJsonElement() : JsonArray {
    return JsonArray(mapNotNull {
        when(it) {
            is JsonElement -> it
            is Number -> JsonPrimitive(it)
            is String -> JsonPrimitive(it)
            is Boolean -> JsonPrimitive(it)
            is Map<*, *> -> it.toJsonElement()
            is Iterable<*> -> it.toJsonElement()
            else -> JsonPrimitive(it.toString())
        }
    })
}
