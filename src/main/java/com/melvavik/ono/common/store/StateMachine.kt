/*
 * Defines a named reducer: consumeAction takes store data and an action and returns the new state
 * plus follow-up actions, while the helpers find this machine's slice of store state by name and
 * cast it to T.
 */
package com.melvavik.ono.common.store

import com.melvavik.ono.common.logging.Logger
import kotlin.reflect.KClass

interface StateMachine<out T : StoreData> {
    val name: String
    val initialState: T
    fun consumeAction(storeData: StoreData, action: Action): StateMachineResult<T>

    @Suppress("UNCHECKED_CAST")
    fun castStoreData(storeData: StoreData): T = storeData as T

    val simpleName: String
        get() = "${name}StateMachine"

    fun getStoreData(state: Map<String, StoreData>): T =
        state[name] as T

    fun tag(): String = "OnoSDK> $simpleName>"

    fun getCurrentState(store: Store): T = castStoreData(store.stateForMachine(name))

    fun getCurrentState(state: Map<String, StoreData>): T =
        castStoreData(getStoreData(state))

    fun <SD : StoreData, AG : Action.Group> unhandledOrIgnored(
        state: SD,
        action: Action,
        mustHandleActionInGroup: KClass<AG>
    ): StateMachineResult<SD> {
        // A mismatch only logs an error, and the unchanged state comes back either way with no
        // follow-up actions.
        if (action.enclosingClassName == mustHandleActionInGroup.simpleName) {
            Logger.e(tag(), "$name StateMachine should be handling this action: $action")
        }
        return StateMachineResult(state)
    }
}
