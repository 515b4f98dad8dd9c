/*
 * Runs a block on the main dispatcher after a delay, in an unscoped coroutine whose Job is wrapped
 * in AndroidTimerJob for cancellation.
 */
package com.melvavik.ono.android.timer

import com.melvavik.ono.common.timer.ITimerFactory
import com.melvavik.ono.common.timer.ITimerJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AndroidTimerFactory: ITimerFactory {

    override fun startTimer(runAfter: Long, block: () -> Unit): ITimerJob {
        return AndroidTimerJob(GlobalScope.launch(Dispatchers.Main) {
            delay(runAfter)
            block()
        })
    }
}
