/*
 * Declares the commands that TimingCommandDriver hands to TimingService, each logged in full only
 * on debug builds.
 */
package com.melvavik.ono.common.modules.timing

import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Command
import kotlin.reflect.KClass

object TimingCommands {

    data class ScheduleDispatch(
        val scheduleTimeout: Long,
        val scheduledAction: Action.ScheduledAction
    ) : Command.LoggedOnDebugOnlyFullContent()

    data class CancelScheduledDispatch(val scheduleId: String) : Command.LoggedOnDebugOnlyFullContent() {

        /**
         * Lets a caller cancel by passing the scheduled action itself; only its scheduleId is
         * kept.
         */
        constructor(scheduledAction: Action.ScheduledAction) : this(scheduledAction.scheduleId)
    }

    data class CancelAllScheduledDispatch(val group: KClass<out Action.Group>) : Command.LoggedOnDebugOnlyFullContent()

}
