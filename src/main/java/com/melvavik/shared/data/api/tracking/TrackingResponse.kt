/*
 * Response type for tracking calls that adds no fields to BaseResponse.
 */
package com.melvavik.shared.data.api.tracking

import com.melvavik.shared.data.api.BaseResponse

@Suppress("PropertyName")
class TrackingResponse : BaseResponse()
