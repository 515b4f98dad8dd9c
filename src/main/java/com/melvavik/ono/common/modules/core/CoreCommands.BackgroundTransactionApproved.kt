package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.store.Command

/**
 * Unlike TransactionApproved, no transaction id is passed to the Command base.
 */
data class BackgroundTransactionApproved(val transactionId: String, val debugData: String) : Command.ContentOmittedOnLogCommand()
