/*
 * Wraps an event name and its string data as a store command.
 */
package com.melvavik.ono.common.modules.segment

import com.melvavik.ono.common.store.Command

class SegmentCommands {

    data class TrackEvent(
            val eventName: String,
            val data: Map<String, String>,
    ): Command.LoggedOnDebugOnlyFullContent()

}
