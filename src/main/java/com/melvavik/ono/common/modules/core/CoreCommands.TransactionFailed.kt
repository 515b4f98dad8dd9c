package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.modules.core.models.DebuggingInfo
import com.melvavik.ono.common.store.Command

/**
 * Same split as TransactionApproved: the id is passed to the base, debuggingInfo is not.
 */
data class TransactionFailed(val clientTransactionId: String, val debuggingInfo: DebuggingInfo) : Command.ContentOmittedOnLogCommand(
    clientTransactionId
)
