/*
 * Forwards every task to a delegate scheduler, which starts as the thread-pool scheduler.
 */
package com.melvavik.shared.domain.internal

internal object DefaultScheduler : Scheduler {

    private var delegate: Scheduler = AsyncScheduler

    override fun execute(task: () -> Unit) {
        delegate.execute(task)
    }
}
