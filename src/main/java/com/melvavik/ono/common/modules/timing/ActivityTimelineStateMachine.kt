/*
 * Keeps a timeline of named tasks and events in the store, and answers requests for transaction
 * debug data. consumeAction sends each timeline action to a private handler and returns every
 * other action's state unchanged. Task and event handlers return a copied timeline. The debug-data
 * handlers keep the state as it is and return follow-up actions or persistence commands instead.
 * GetCompletedTransactionDebugData yields a SaveTransactionDebugData action, which this same
 * machine later turns into a SaveDebugData command built from the timeline and its summarized
 * timing.
 */
package com.melvavik.ono.common.modules.timing

import com.melvavik.ono.common.modules.core.CoreActions
import com.melvavik.ono.common.modules.persist.PersistenceCommands
import com.melvavik.ono.common.modules.timing.models.ActivityTask
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.store.StoreData

object ActivityTimelineStateMachine : StateMachine<ActivityTimeline> {
    override val initialState = ActivityTimeline(emptyList(), emptyList())

    override val name = "ActivityTimeline"

    /**
     * The `else` branch means actions from other modules pass through without changing the
     * timeline.
     */
    override fun consumeAction(storeData: StoreData, action: Action): StateMachineResult<ActivityTimeline> {
        val activityTimeline = castStoreData(storeData)

        return when (action) {
            is ActivityTimelineActions.TaskBegan -> taskStarted(activityTimeline, action)
            is ActivityTimelineActions.TaskEnded -> taskFinished(activityTimeline, action)
            is ActivityTimelineActions.EndAllRunningTasks -> finishAllUnfinishedTasks(activityTimeline, action)
            is ActivityTimelineActions.EventOccurred -> eventOccurred(activityTimeline, action)
            is ActivityTimelineActions.ClearAllActivityTiming -> clearAllActivityTiming(activityTimeline)
            is ActivityTimelineActions.RemoveTransactionDebugData -> removeTransactionDebugData(activityTimeline, action)
            is ActivityTimelineActions.GetCompletedTransactionDebugData -> returnActivityTimings(activityTimeline, action)
            is ActivityTimelineActions.SaveTransactionDebugData -> saveTransactionDebugData(activityTimeline, action)
            else -> StateMachineResult(activityTimeline)
        }
    }

    /**
     * Events are appended in arrival order with no check for duplicates, so the same event sent
     * twice is stored twice.
     */
    private fun eventOccurred(
        state: ActivityTimeline,
        action: ActivityTimelineActions.EventOccurred
    ): StateMachineResult<ActivityTimeline> {
        return StateMachineResult(
            state.copy(
                events = state.events + action.event
            )
        )
    }

    /**
     * Both positional arguments replace the timeline's two lists, so the result has the same
     * contents as initialState.
     */
    private fun clearAllActivityTiming(state: ActivityTimeline): StateMachineResult<ActivityTimeline> {
        return StateMachineResult(state.copy(
            emptyList(),
            emptyList()
        ))
    }

    private fun returnActivityTimings(
        state: ActivityTimeline,
        action: ActivityTimelineActions.GetCompletedTransactionDebugData
    ): StateMachineResult<ActivityTimeline> {
        // Saving is listed before the complete-data push, and both carry the same transaction and
        // terminal. The push receives the current timeline and its summarized timing as they are
        // when this action arrives.
        val saveTransactionDebugData = ActivityTimelineActions.SaveTransactionDebugData(
            transaction = action.transaction,
            terminal = action.terminal
        )

        val pushCompleteData = CoreActions.PushTransactionCompleteData(
            transaction = action.transaction,
            terminal = action.terminal,
            activityTimeline = state,
            summarizedTiming = state.summarizedTiming()
        )

        return StateMachineResult(
            state,
            listOf(saveTransactionDebugData, pushCompleteData)
        )
    }

    private fun saveTransactionDebugData(
        state: ActivityTimeline,
        action: ActivityTimelineActions.SaveTransactionDebugData
    ): StateMachineResult<ActivityTimeline> {
        // When the action has no transaction, the id passed on is null as well.
        val id = action.transaction?.clientTransactionId
        val transaction = action.transaction
        val terminal = action.terminal
        // The summary is taken from the current state, so tasks still running are summarized as
        // they stand.
        val sortedMap = state.summarizedTiming()

        return StateMachineResult(state, listOf(PersistenceCommands.SaveDebugData(id, transaction, terminal, state, sortedMap)))
    }

    private fun removeTransactionDebugData(
        state: ActivityTimeline,
        action: ActivityTimelineActions.RemoveTransactionDebugData
    ): StateMachineResult<ActivityTimeline> {
        // Only a persistence command is returned; the in-memory timeline is left untouched.
        val removeDebugData = PersistenceCommands.RemoveDebugData(action.identifier)
        return StateMachineResult(state, listOf(removeDebugData))
    }

    private fun taskStarted(
        state: ActivityTimeline,
        action: ActivityTimelineActions.TaskBegan
    ): StateMachineResult<ActivityTimeline> {
        // A task with the same name that has not ended yet is not started again
        val newActivityList = when {
            // A finished task with the same name does not block a restart. For example, starting
            // "load" again after it ended at 10 appends a second "load" entry.
            state.tasks.any { it.taskName == action.taskName && it.endMillis == null } -> state.tasks
            else -> state.tasks + ActivityTask(
                action.taskName,
                action.startTimeMillis,
                null
            )
        }

        return StateMachineResult(state.copy(tasks = newActivityList))
    }

    /**
     * Only unfinished tasks with a matching name are closed. Because taskStarted never opens a
     * second unfinished task with the same name, this normally ends at most one entry. An unknown
     * or already-ended name leaves the list as it is.
     */
    private fun taskFinished(state: ActivityTimeline, taskFinishedAction: ActivityTimelineActions.TaskEnded): StateMachineResult<ActivityTimeline> =

        markTaskAsFinished(state, taskFinishedAction.finishTimeMillis) { (taskName, _, endTime) ->
            taskName == taskFinishedAction.taskName && endTime == null
        }

    /**
     * Every task still open gets errorTimeMillis as its end time, whatever its name.
     */
    private fun finishAllUnfinishedTasks(state: ActivityTimeline, action: ActivityTimelineActions.EndAllRunningTasks): StateMachineResult<ActivityTimeline> =

        markTaskAsFinished(state, action.errorTimeMillis) { (_, _, endTime) ->
            endTime == null
        }


    /**
     * The mapping keeps list order and entry count. For example, tasks A(0, null) and B(5, 10)
     * with a finishing time of 20 and an open-task predicate become A(0, 20) and B(5, 10).
     */
    private fun markTaskAsFinished(state: ActivityTimeline, finishingTime: Long, isFinishingActivity: (ActivityTask) -> Boolean): StateMachineResult<ActivityTimeline> {
        val updatedTasks = state.tasks.map {
            if (isFinishingActivity(it)) {
                it.copy(endMillis = finishingTime)
            } else {
                it
            }
        }

        return StateMachineResult(state.copy(tasks = updatedTasks))
    }
}
