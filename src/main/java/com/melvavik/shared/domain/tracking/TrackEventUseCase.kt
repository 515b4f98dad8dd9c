/*
 * Logs each tracking event's name, then, if an API token is stored, adds merchant and integrator
 * identifiers from preferences to the event's meta map and passes the event to the tracking
 * repository.
 */
package com.melvavik.shared.domain.tracking

import com.melvavik.shared.data.TrackingRepository
import com.melvavik.shared.data.api.tracking.TrackingEventRequest
import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase
import com.melvavik.shared.extensions.TAG

import timber.log.Timber

open class TrackEventUseCase(
    private val preferenceStorage: PreferenceStorage,
    private val repository: TrackingRepository,
) : UseCase<TrackingEventRequest, Unit>() {

    override fun execute(parameters: TrackingEventRequest) {
        Timber.tag(TAG()).i("tracking event: " + parameters.name)
        // If the stored API token is blank or whitespace-only, the event is logged but never sent,
        // and its meta map is left untouched.
        if (preferenceStorage.apiToken.isNotBlank()) {
            // This writes into the caller's request object, so the caller sees the added keys
            // after execute returns.
            parameters.meta["business_uuid"] = preferenceStorage.onoMerchantId
            // integration_uuid is written only when an integrator UUID is set; otherwise any value
            // already in meta under that key stays.
            if (preferenceStorage.integratorUUID.isNotBlank()) {
                parameters.meta["integration_uuid"] = preferenceStorage.integratorUUID
            }
            repository.trackEvent(parameters)
        }
    }
}
