package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.store.Command

/**
 * As with the approved case, the transaction id is not passed to the Command base.
 */
data class BackgroundTransactionFailed(val transactionId: String, val debugData: String) : Command.ContentOmittedOnLogCommand()
