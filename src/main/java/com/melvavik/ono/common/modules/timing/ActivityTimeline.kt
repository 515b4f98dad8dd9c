/*
 * Turns a recorded list of tasks and events into timing figures. summarizedTiming sums task
 * durations per task name through sumByNameFilter, derives processing and latency figures from
 * those sums, and leaves out any zero results. timelineDebugInfo instead turns each task and event
 * into its debugging map.
 */
package com.melvavik.ono.common.modules.timing

import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.modules.timing.models.ActivityEvent
import com.melvavik.ono.common.modules.timing.models.ActivityTask
import com.melvavik.ono.common.store.StoreData

data class ActivityTimeline(
	val tasks: List<ActivityTask>,
	val events: List<ActivityEvent>
) : StoreData {
	
	fun summarizedTiming(): Map<String, Double> {
		val accessoryTime = sumByNameFilter(tasks) { it == ActivityTaskName.CONNECT_TERMINAL }
		val remoteKeyInjectionTime = sumByNameFilter(tasks) { it == ActivityTaskName.TERMINAL_RKI }
		val transactionTime = sumByNameFilter(tasks) { it == ActivityTaskName.TRANSACTION }
		val authorisationTime = sumByNameFilter(tasks) { it == ActivityTaskName.AUTHORIZING }
		val signatureUploadTime = sumByNameFilter(tasks) { it == ActivityTaskName.POSTING_SIGNATURE }
		val finalizationTime = sumByNameFilter(tasks) { it == ActivityTaskName.FINALIZING }
		
		val userInputTime = sumByNameFilter(tasks) { it in ActivityTaskName.userInputActivityNames() }
		
		// If user input outweighs the transaction total, processing is all task time minus user
		// input; otherwise it is transaction minus user input, e.g. transaction 10 s and input 4 s
		// gives 6 s.
		val processingTime = if (userInputTime > transactionTime) {
			// Every task name is in values(), so this sums all tasks.
			sumByNameFilter(tasks) { it in ActivityTaskName.values() } - userInputTime
		} else {
			transactionTime - userInputTime
		}
		
		// Application latency is the processing time not attributed to authorisation,
		// finalization or signature upload
		val applicationLatencyTime = processingTime - authorisationTime - finalizationTime - signatureUploadTime
		
		// Only entries equal to 0.0 are dropped, so negative results still appear.
		return mapOf(
			"accessoryTime" to accessoryTime,
			"remoteKeyInjectionTime" to remoteKeyInjectionTime,
			"userInputTime" to userInputTime,
			"processingTime" to processingTime,
			"transactionTime" to transactionTime,
			"signatureUploadTime" to signatureUploadTime,
			"finalizationTime" to finalizationTime,
			"applicationLatencyTime" to applicationLatencyTime,
			"authorisationTime" to authorisationTime
		).filterValues { it != 0.0 }
	}
	
	/**
	 * Rebuilt on every access.
	 */
	val timelineDebugInfo: Map<String, Any>
		get() {
			val debugTasks = tasks.map { it.toDebuggingDataMap() }
			val debugEvents = events.map { it.toDebuggingDataMap() }
			return mapOf("tasks" to debugTasks, "events" to debugEvents)
		}
	
	// Sum of the matching tasks' durations, in seconds
	private fun sumByNameFilter(
		source: List<ActivityTask>,
		nameFilterPredicate: (name: ActivityTaskName) -> Boolean
	): Double {
		return source.filter { nameFilterPredicate(it.taskName) }.map {
			// A null duration counts as 0.0; otherwise 1500 ms becomes 1.5.
			it.durationMillis()?.toLong()?.div(1000.0) ?: 0.0
		}.sum()
	}
}
