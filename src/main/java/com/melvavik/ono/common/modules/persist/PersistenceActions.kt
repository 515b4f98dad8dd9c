/*
 * Actions reporting persistence results: a loaded stored transaction, or a successful post to core
 * by client id.
 */
package com.melvavik.ono.common.modules.persist

import com.melvavik.ono.common.persist.StoredTransaction
import com.melvavik.ono.common.store.Action

sealed class PersistenceActions : Action.Group() {

    /**
     * Logging shows only shortToString of the transaction, not its full content.
     */
    data class StoredTransactionResult(val storedTransaction: StoredTransaction) :
        Action.ContentOmittedOnLogAction(storedTransaction.shortToString())

    data class PostedToCoreSuccessfully(val clientTransactionId: String) :
        Action.FullContentOnLog()
}
