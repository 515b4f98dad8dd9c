package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.modules.core.models.DebuggingInfo
import com.melvavik.ono.common.store.Command

/**
 * Only clientTransactionId goes to the base constructor; debuggingInfo does not.
 */
data class TransactionApproved(val clientTransactionId: String, val debuggingInfo: DebuggingInfo) : Command.ContentOmittedOnLogCommand(
    clientTransactionId
)
