/*
 * Passes the three timing commands to TimingService: schedule a dispatch, cancel one by id, or
 * cancel a whole group. Any other command is ignored, because the empty `else` makes this driver a
 * silent no-op for commands it does not own.
 */
package com.melvavik.ono.common.modules.timing

import com.melvavik.ono.common.modules.timing.service.TimingService
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver

class TimingCommandDriver(private val service: TimingService) : CommandDriver() {
    override fun receiveCommand(command: Command) {
        when (command) {
            is TimingCommands.ScheduleDispatch -> service.scheduleDispatch(command.scheduleTimeout, command.scheduledAction)
            is TimingCommands.CancelScheduledDispatch -> service.cancelScheduledDispatch(command.scheduleId)
            is TimingCommands.CancelAllScheduledDispatch -> service.cancelAllScheduledDispatch(command.group)
            else -> {}
        }
    }
}
