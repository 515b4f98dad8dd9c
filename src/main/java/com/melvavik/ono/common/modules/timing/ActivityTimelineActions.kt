/*
 * Defines the timeline actions under one sealed Action.Group: task start and end stamps, a bulk
 * end of running tasks, single events, and requests to save, fetch or remove per-transaction debug
 * data or to clear all timing. Each one hands its LoggedOnDebugOnly superclass either nothing or a
 * single value: the task name, the event or the client transaction id.
 */
package com.melvavik.ono.common.modules.timing

import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.modules.timing.models.ActivityEvent
import com.melvavik.ono.common.modules.transaction.models.ATransaction
import com.melvavik.ono.common.store.Action

/**
 * Actions that record tasks and events on the ActivityTimeline
 */
sealed class ActivityTimelineActions : Action.Group() {
    /**
     * The start time defaults to now.
     */
    data class TaskBegan(
        val taskName: ActivityTaskName,
        val startTimeMillis: Long = Logger.currentTimeMillis
    ) : Action.LoggedOnDebugOnlyContentOmitted(taskName)

    /**
     * Default times are read when the action object is constructed, not when it is handled, so an
     * action built early and dispatched later keeps the earlier time; copy() keeps it as well.
     */
    data class TaskEnded(
        val taskName: ActivityTaskName,
        val finishTimeMillis: Long = Logger.currentTimeMillis
    ) : Action.LoggedOnDebugOnlyFullContent()

    /**
     * Every task still running ends at the given time, now by default.
     */
    data class EndAllRunningTasks(val errorTimeMillis: Long = Logger.currentTimeMillis) : Action.LoggedOnDebugOnlyFullContent()

    data class EventOccurred(val event: ActivityEvent) : Action.LoggedOnDebugOnlyContentOmitted(event)

    /**
     * The id handed to the superclass is null whenever transaction is null.
     */
    data class SaveTransactionDebugData(
        val transaction: ATransaction?,
        val terminal: Terminal?
    ) : Action.LoggedOnDebugOnlyContentOmitted(transaction?.clientTransactionId)

    /**
     * Unlike SaveTransactionDebugData, the transaction is required here and the terminal defaults
     * to null.
     */
    data class GetCompletedTransactionDebugData(
        val transaction: ATransaction,
        val terminal: Terminal? = null
    ) : Action.LoggedOnDebugOnlyContentOmitted(transaction.clientTransactionId)

    data class RemoveTransactionDebugData(val identifier: String) : Action.LoggedOnDebugOnlyFullContent()

    data class ClearAllActivityTiming(val reason: String) : Action.LoggedOnDebugOnlyFullContent()
}
