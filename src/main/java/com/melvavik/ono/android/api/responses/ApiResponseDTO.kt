/*
 * Base response fields shared by subclasses, visible only inside this module; status defaults to
 * 0.
 */
package com.melvavik.ono.android.api.responses

open class ApiResponseDTO {
    internal var status: Int = 0
    internal var message: String? = null
}
