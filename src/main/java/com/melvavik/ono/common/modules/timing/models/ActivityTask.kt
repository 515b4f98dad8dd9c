/*
 * Records when one named task started and ended, and exposes its duration and a debug map.
 */
package com.melvavik.ono.common.modules.timing.models

import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import java.util.Locale

data class ActivityTask(
    val taskName: ActivityTaskName,
    val startMillis: Long,
    val endMillis: Long?
) {
    /**
     * Null while the task is unfinished; a start of 1000 and an end of 1450 give 450.
     */
    fun durationMillis(): Long? = endMillis?.minus(startMillis)

    fun toDebuggingDataMap(): Map<String, Any?> {
        // The name is made readable for debugging, so AWAITING_PIN becomes "awaiting pin".
        return mapOf(
            "taskName" to this.taskName.name.lowercase(Locale.getDefault()).replace("_", " "),
            "startMillis" to this.startMillis,
            "endMillis" to this.endMillis
        )
    }
}
