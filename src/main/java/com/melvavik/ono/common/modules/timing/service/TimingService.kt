/*
 * Delays the dispatch of actions by timer and lets pending ones be cancelled singly or by group.
 * Each pending action sits in one map, keyed by its scheduleId together with its timer job.
 * Scheduling again under the same id replaces the earlier timer. A timer that fires dispatches its
 * action and then drops its entry.
 */
package com.melvavik.ono.common.modules.timing.service

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Dispatcher
import com.melvavik.ono.common.timer.ITimerJob
import kotlin.reflect.KClass

class TimingService : Dispatcher(OnoSDK.getDispatch("TimingService")) {
    val TAG = OnoSDK.loggingTag("timing", "TimingService")

    /**
     * Keyed by scheduleId, so each id has at most one pending timer.
     */
    private val schedule = mutableMapOf<String, Pair<Action.ScheduledAction, ITimerJob?>>()

    fun scheduleDispatch(scheduleTimeout: Long, scheduledAction: Action.ScheduledAction) {
        Logger.d(TAG, "Scheduling a dispatch of ${scheduledAction.fullName} for $scheduleTimeout millis")

        // The old timer must be cancelled first; once its map entry is overwritten, it could no
        // longer be reached and would still fire.
        schedule[scheduledAction.scheduleId]?.second?.cancel()

        schedule[scheduledAction.scheduleId] = Pair(scheduledAction, OnoSDK.timerFactory().startTimer(scheduleTimeout) {
            Logger.d(TAG, "Executing the scheduled dispatch of ${scheduledAction.fullName}")
            dispatch(scheduledAction)
            // Freeing the id after dispatch means a later cancel for it finds nothing.
            schedule.remove(scheduledAction.scheduleId)
        })
    }

    fun cancelScheduledDispatch(scheduleId: String) {
        Logger.d(TAG, "Cancelling a dispatch schedule for action with ID $scheduleId")

        schedule[scheduleId]?.second?.cancel()
        schedule.remove(scheduleId)
    }

    fun cancelAllScheduledDispatch(group: KClass<out Action.Group>) {
        Logger.d(TAG, "Cancelling all dispatch schedules for actions in the group ${group.qualifiedName}")

        // Group membership is matched by the action's enclosingClassName against the group's
        // simple name. The ids are copied to a list first because cancelScheduledDispatch removes
        // entries from the map.
        val scheduleIds = schedule.filter { it.value.first.enclosingClassName == group.simpleName }.keys.toList()

        for (scheduleId in scheduleIds) {
            cancelScheduledDispatch(scheduleId)
        }
    }
}
