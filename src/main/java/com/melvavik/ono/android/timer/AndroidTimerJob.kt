/*
 * Adapts a coroutine Job to ITimerJob, so cancelling before the delay ends keeps the block from
 * running.
 */
package com.melvavik.ono.android.timer

import com.melvavik.ono.common.timer.ITimerJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

class AndroidTimerJob(val job: Job): ITimerJob {

    override fun cancel() {
        runBlocking {
            job.cancel()
        }
    }
}
