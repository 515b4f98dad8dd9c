/*
 * Implements TrackingRepository by sending each event through TrackingApiService.
 */
package com.melvavik.shared.data_api.tracking

import com.melvavik.shared.data.TrackingRepository
import com.melvavik.shared.data.api.tracking.TrackingEventRequest
import com.melvavik.shared.extensions.fetch

class TrackingRepositoryImpl(
    private val trackingApiService: TrackingApiService
) : TrackingRepository {

    override fun trackEvent(request: TrackingEventRequest) {
        // The TrackingResponse produced by fetch is discarded, so callers get nothing back.
        trackingApiService
            .trackEvent(request)
            .fetch()
    }
}
