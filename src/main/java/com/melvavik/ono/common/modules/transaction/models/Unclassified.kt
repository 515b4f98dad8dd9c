/*
 * Groups errors that fit no specific category under one sealed ErrorDetails hierarchy. Most
 * subclasses simply forward the caller's description and optional debugging data.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.utils.Messages.Error

sealed class Unclassified private constructor(
    userDescription: Translatable,
    debuggingInfo: Any?
) : ErrorDetails(userDescription, debuggingInfo) {

    class Unknown(userDescription: Translatable, debuggingInfo: Any? = null) : Unclassified(userDescription, debuggingInfo)
    class Failed(userDescription: Translatable, debuggingInfo: Any? = null) : Unclassified(userDescription, debuggingInfo)
    class Aborted(userDescription: Translatable, debuggingInfo: Any? = null) : Unclassified(userDescription, debuggingInfo)
    class TransactionError(userDescription: Translatable, debuggingInfo: Any?) : Unclassified(userDescription, debuggingInfo)

    /**
     * Fixes the message to Error.NULL_API_INTERFACE and records which interface was missing.
     */
    class NullApiInterface(private val targetInterface: String) : Unclassified(
        Error.NULL_API_INTERFACE,
        mapOf("targetInterface" to targetInterface)
    )
}
