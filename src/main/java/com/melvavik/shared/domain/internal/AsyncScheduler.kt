/*
 * Runs each task on a shared pool of four threads, so at most four run at once while further tasks
 * wait in the pool's queue.
 */
package com.melvavik.shared.domain.internal

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object AsyncScheduler : Scheduler {

    private val executorService: ExecutorService = Executors.newFixedThreadPool(4)

    override fun execute(task: () -> Unit) {
        executorService.execute(task)
    }
}
