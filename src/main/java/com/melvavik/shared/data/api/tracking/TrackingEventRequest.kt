/*
 * Tracking event request carrying a name, a category and an editable metadata map that starts
 * empty.
 */
package com.melvavik.shared.data.api.tracking

data class TrackingEventRequest(
    val name: String,
    val category: String,
    val meta: MutableMap<String, Any?> = mutableMapOf()
)
