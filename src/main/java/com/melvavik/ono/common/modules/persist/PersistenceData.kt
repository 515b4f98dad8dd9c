/*
 * Holds the persistence state: whether persisted transactions still await resolution.
 */
package com.melvavik.ono.common.modules.persist

import com.melvavik.ono.common.store.StoreData

data class PersistenceData(
    val resolvePersistedTransactions: Boolean = true
) : StoreData
