/*
 * Retrofit endpoint that POSTs one tracking event and returns a Call of TrackingResponse.
 */
package com.melvavik.shared.data_api.tracking

import com.melvavik.shared.data.api.tracking.TrackingEventRequest
import com.melvavik.shared.data.api.tracking.TrackingResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface TrackingApiService {

    @POST("/api/common/v1/tracking/event/")
    fun trackEvent(@Body body: TrackingEventRequest): Call<TrackingResponse>

}
