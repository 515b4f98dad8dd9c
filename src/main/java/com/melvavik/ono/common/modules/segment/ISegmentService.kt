/*
 * Declares one call that records a named event with string key-value data.
 */
package com.melvavik.ono.common.modules.segment

interface ISegmentService {
    fun trackEvent(eventName: String, data: Map<String, String>)
}
