package com.melvavik.ono.common.models

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateTime {
    /**
     * The current time in UTC as ISO 8601, e.g. 2024-01-31T12:30:45.123Z
     */
    fun currentWithISO8601(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }
}
