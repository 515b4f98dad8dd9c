package com.melvavik.payment_ui_sdk.presentation.tracking

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.viewModelScope
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.presentation.common.BaseViewModel
import com.melvavik.shared.domain.tracking.TrackEventUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends tracking events without blocking the caller.
 */
class EventTrackingViewModel(
    private val trackEventUseCase: TrackEventUseCase,
) : BaseViewModel(), LifecycleObserver {

    /**
     * Tracking Event
     * @param eventName The type of the event being tracked.
     * @param flowType The type of flow associated with the event.
     * @param screenName The name of the screen where the event occurred.
     * @param additionalProps Additional properties related to the event.
     */
    fun trackEvent(
        eventName: TrackingHelper.EventType,
        flowType: TrackingHelper.FlowType,
        screenName: TrackingHelper.ScreenName?,
        additionalProps: Map<String, Any>? = null,
    ) {
        // trackEvent returns before the event is sent. The job is cancelled when this ViewModel is
        // cleared, so a pending event can be dropped.
        viewModelScope.launch {
            // Runs the blocking executeNow call off the main thread.
            withContext(Dispatchers.IO) {
                // A null screenName sends a null screen type. additionalProps defaults to null.
                trackEventUseCase.executeNow(
                    TrackingHelper.getTrackingRequest(
                        eventName,
                        flowType,
                        screenName?.type,
                        additionalProps
                    )
                )
            }
        }
    }
}
