/*
 * One history entry: the action, the whole resulting state map, and who dispatched it.
 */
package com.melvavik.ono.common.store.events

import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StoreData

data class StateUpdateEvent(
    private val action: Action,
    private val newState: Map<String, StoreData>,
    private val dispatcherName: String
)
