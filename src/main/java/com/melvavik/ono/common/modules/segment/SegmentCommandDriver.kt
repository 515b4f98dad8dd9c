/*
 * Passes each TrackEvent command's name and data to the injected segment service and ignores every
 * other command type.
 */
package com.melvavik.ono.common.modules.segment

import com.melvavik.ono.common.modules.segment.SegmentCommands.TrackEvent
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver

class SegmentCommandDriver(
        private val segmentService: ISegmentService): CommandDriver() {

    override fun receiveCommand(command: Command) {
        when(command) {
            is TrackEvent -> segmentService.trackEvent(command.eventName, command.data)
            else -> {}
        }
    }

}
