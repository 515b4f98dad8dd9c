package com.melvavik.ono.common.store

/**
 * A new state plus optional follow-up actions; actions is null when none are emitted.
 */
class StateMachineResult<T>(val state: T, val actions: List<Action>? = null)
