/*
 * Defines the logging commands as a sealed group consumed by LoggingCommandDriver. Most carry a
 * log level or identifier, while ClearLogs carries nothing.
 */
package com.melvavik.ono.common.modules.logging

import com.melvavik.ono.common.logging.LogLevel
import com.melvavik.ono.common.store.Command

sealed class LoggingCommands : Command.Group() {
    data class UploadLogs(
        val logUUID: String,
        val logLevel: LogLevel
    ) : Command.LoggedOnDebugOnlyFullContent()

    data class SetLogUUID(val logUUID: String) : Command.LoggedOnDebugOnlyFullContent()

    /**
     * A plain class whose properties cannot be set from outside, with hand-written equals,
     * hashCode and toString that compare and print all three values as a data class would.
     */
    class UploadLogsInRange(startDate: Long, endDate: Long, logLevel: LogLevel) :
        Command.LoggedOnDebugOnlyFullContent() {
        var startDate: Long = startDate
            private set
        var endDate: Long = endDate
            private set
        var logLevel: LogLevel = logLevel
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UploadLogsInRange) return false
            if (startDate != other.startDate) return false
            if (endDate != other.endDate) return false
            return logLevel == other.logLevel
        }

        /**
         * Combines the three hashes with the multiplier 31, matching equals, so equal commands
         * hash alike.
         */
        override fun hashCode(): Int =
            (startDate.hashCode() * 31 + endDate.hashCode()) * 31 + logLevel.hashCode()

        override fun toString(): String =
            "UploadLogsInRange(startDate=$startDate, endDate=$endDate, logLevel=$logLevel)"
    }

    data class UploadCurrentBillIdLog(val logLevel: LogLevel) : Command.FullContentOnLog()

    /**
     * With no overridden equals, two ClearLogs instances compare by identity only.
     */
    class ClearLogs : Command.LoggedOnDebugOnlyFullContent()
}
