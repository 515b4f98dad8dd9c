package com.melvavik.ono.common.store

/**
 * Base class for components that dispatch [Action]s.
 */
abstract class Dispatcher(val dispatch: (Action) -> Unit)
