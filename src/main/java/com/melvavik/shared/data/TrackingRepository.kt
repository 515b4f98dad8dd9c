/*
 * Declares one call that submits a tracking event and returns nothing.
 */
package com.melvavik.shared.data

import com.melvavik.shared.data.api.tracking.TrackingEventRequest

interface TrackingRepository {
	fun trackEvent(trackEventRequest: TrackingEventRequest)
}
