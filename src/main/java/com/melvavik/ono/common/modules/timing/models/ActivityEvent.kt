/*
 * Holds one named activity event and flattens it into a string-keyed map for debug output.
 */
package com.melvavik.ono.common.modules.timing.models

import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName

data class ActivityEvent(
    val title: ActivityEventName,
    private val description: String,
    private val color: String,
    private val atMillis: Long = Logger.currentTimeMillis,
) {
    fun toDebuggingDataMap() = mapOf(
        "title" to this.title.name,
        "color" to this.color,
        "atMillis" to this.atMillis,
        "description" to this.description
    )
}
