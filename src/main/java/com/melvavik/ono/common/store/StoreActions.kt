/*
 * Actions that the Store handles itself: optionally purging state history, and asking whether a
 * driver of a given class exists.
 */
package com.melvavik.ono.common.store

import kotlin.reflect.KClass

object StoreActions {

    class InitialState : Action.FullContentOnLog()

    data class ClearStaleState(val purgeStateHistory: Boolean = false) : Action.FullContentOnLog()

    data class IsCommandDriverPresent(val klass: KClass<out CommandDriver>) : Action.ContentOmittedOnLogAction(klass.simpleName)
}
