/*
 * Declares the single execute method through which a task is passed to an implementation to run.
 */
package com.melvavik.shared.domain.internal

internal interface Scheduler {

    fun execute(task: () -> Unit)
}
