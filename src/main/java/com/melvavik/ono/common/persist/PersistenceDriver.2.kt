package com.melvavik.ono.common.persist

import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.timing.ActivityTimeline
import com.melvavik.ono.common.modules.transaction.models.ATransaction
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Dispatcher

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Only String keys are kept; entries with other keys or null values are dropped rather than
 * written as JSON null. Unknown value types fall back to their toString() text, and nested maps
 * and iterables are converted recursively.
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
 * Every branch yields a non-null element, so nothing is dropped here: a null item reaches the else
 * branch and becomes the string primitive "null".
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

/**
 * Persistence calls go to the given storage, and results can be sent back as actions through the
 * inherited dispatch.
 */
class PersistenceDriver(val persist: IPersistentStorage, dispatch: (Action) -> Unit) : Dispatcher(dispatch) {

    fun saveDebugData(
        transactionResult: ATransaction?,
        terminal: Terminal?,
        activityTimeline: ActivityTimeline,
        summarizedTiming: Map<String, Double>,
        currentOnoSdkInstanceID : String) {
        // save transaction debug data
        // todo impl

    }

    fun removeDebugData(clientTransactionId: String) {
        // remove debug data
        // todo impl
    }

    fun checkUnresolvedTransactions(message: String) {
        throw NotImplementedError()
    }

    fun removeFromUnresolvedList(clientTransactionUUID: String) {
        throw NotImplementedError()
    }

    fun userSawCompletedScreen(
        clientTransactionUUID: String, success: Boolean) {
        throw NotImplementedError()
    }

    fun getStoredTransaction(clientTransactionId: String): StoredTransaction? {
        // Persistence TODO: implement database persistence for debug data
        return null
    }

    fun lookupTransaction(
        clientTransactionUUID: String,
        includeReceiptInfo: Boolean,
        onComplete: (OnoTransactionLookupResult) -> Unit,
        onError: (ErrorDetails) -> Unit
    ) {
        throw NotImplementedError()
    }
}
