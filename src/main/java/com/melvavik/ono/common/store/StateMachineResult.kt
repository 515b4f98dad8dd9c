/*
 * Pairs a state machine's resulting state with an optional list of actions to dispatch next.
 */
package com.melvavik.ono.common.store

class StateMachineResult<out T>(val state: T, val actions: List<Action>? = null) {
    /**
     * The first non-null alias in each group wins, so passing only newState = s gives state s, and
     * if every state alias is null the unchecked cast yields null.
     */
    companion object {
        /** The state machines name the two parts in several ways (newState/newStore/..., commands/triggered/...). */
        @Suppress("UNCHECKED_CAST")
        operator fun <T> invoke(
            state: T? = null,
            actions: List<Action>? = null,
            newState: T? = null,
            newStore: T? = null,
            updatedState: T? = null,
            currentState: T? = null,
            commands: List<Action>? = null,
            triggered: List<Action>? = null,
            action: List<Action>? = null
        ): StateMachineResult<T> = StateMachineResult(
            (state ?: newState ?: newStore ?: updatedState ?: currentState) as T,
            actions ?: commands ?: triggered ?: action
        )
    }
}
