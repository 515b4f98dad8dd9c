/*
 * Pairs an ErrorDetails with the transaction state it occurred in, and derives a readable name
 * from the details' class, such as TerminalError.Queue.ServiceBusy, for toString and toMap.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.modules.transaction.enums.ATransactionState

class TransactionError(private val stateWhenOccurred: ATransactionState, val errorDetails: ErrorDetails) {
    // Keeps only the capitalised segments of the qualified name, i.e. the (nested) class names.
    val errorName
        get() = errorDetails::class.qualifiedName?.split(".")?.filter { it[0].uppercaseChar() == it[0] }?.joinToString(".") ?: "Unknown"

    override fun toString() = "$errorName(stateWhenOccurred: $stateWhenOccurred; userDescription: ${errorDetails.userDescription}; debuggingInfo: ${errorDetails.debuggingInfo})"

    /**
     * errorDetails.toMap() is added last, so its keys win if they clash with errorName or
     * stateWhenOccurred.
     */
    fun toMap() = mapOf(
        "errorName" to errorName,
        "stateWhenOccurred" to stateWhenOccurred.name,
    ) + errorDetails.toMap()

    fun userDescription() = errorDetails.userDescription
}
