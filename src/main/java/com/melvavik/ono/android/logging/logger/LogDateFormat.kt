package com.melvavik.ono.android.logging.logger

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogDateFormat private constructor() {
    companion object {
        private const val TIME_FORMAT_V1 = "yyyy-MM-dd'T'HH:mm:ssZZZZZ"
        private const val TIME_FORMAT_V2 = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ"

        // Use the en_US_POSIX locale for dateFormat, so datetime patterns are locale independent, in order for the SimpleDateFormatter
        //   to parse properly.
        private val LOCALE_EN_US_POSIX = Locale("en", "US", "POSIX")
        private var INSTANCE: LogDateFormat? = null

        /**
         * The instance is created lazily on first access.
         */
        val instance: LogDateFormat
            get() {
                if (INSTANCE == null) {
                    synchronized(LogDateFormat::class.java) {
                        INSTANCE = LogDateFormat()
                    }
                }
                return INSTANCE!!
            }
    }

    // Use the en_US_POSIX locale for dateFormat, so datetime patterns are locale independent, in order for the SimpleDateFormatter
    //   to parse properly.
    private val dateFormatterV1: SimpleDateFormat = SimpleDateFormat(TIME_FORMAT_V1, LOCALE_EN_US_POSIX)
    private val dateFormatterV2: SimpleDateFormat = SimpleDateFormat(TIME_FORMAT_V2, LOCALE_EN_US_POSIX)


    /**
     * The millisecond pattern is tried first, then the one without milliseconds. Null or
     * unparseable input returns 0.
     */
    @Synchronized
    fun parse(logDate: String?): Long {
        if (logDate == null) return 0L
        var dt: Long = 0L
        try {
            dt = this.dateFormatterV2.parse(logDate).time
        } catch (ex1: ParseException) {
            try {
                dt = this.dateFormatterV1.parse(logDate).time
            } catch (ex: ParseException) {
                ex.printStackTrace()
            }
        }
        return dt
    }

    fun format(date: Long): String {
        return format(Date(date))
    }

    @Synchronized
    fun format(date: Date): String {
        // Output always uses the millisecond pattern, so parse() reads it back through its first
        // attempt.
        return dateFormatterV2.format(date)
    }
}
