/*
 * Starts a block after runAfter elapses and returns a job that can cancel it.
 */
package com.melvavik.ono.common.timer

interface ITimerFactory {
    fun startTimer(runAfter: Long, block: () -> Unit): ITimerJob
}
