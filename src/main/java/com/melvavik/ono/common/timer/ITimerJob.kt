/*
 * Handle for a block scheduled through ITimerFactory; cancel stops it from running.
 */
package com.melvavik.ono.common.timer

interface ITimerJob {
    fun cancel()
}
