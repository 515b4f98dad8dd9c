/*
 * Exception carrying a message, a numeric code and an optional, privately held response body.
 */
package com.melvavik.ono.android.api.jobs

import com.melvavik.ono.android.api.responses.ApiResponseDTO

class LogWriteJobException (
    override val message: String,
    val code: Int,
    private val body: ApiResponseDTO?
) : Exception()
