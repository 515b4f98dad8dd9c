/*
 * Routes each logging command to a single call on the injected ILogger. Commands outside the
 * handled set go to unhandledOrIgnored, tagged with the LoggingCommands group.
 */
package com.melvavik.ono.common.modules.logging

import com.melvavik.ono.common.logging.ILogger
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver

class LoggingCommandDriver(private val loggingService: ILogger) : CommandDriver() {
    override fun receiveCommand(command: Command) {
        when (command) {
            is LoggingCommands.SetLogUUID ->
                loggingService.setClientBillIdentifier(command.logUUID)
            is LoggingCommands.UploadLogs ->
                loggingService.uploadLogFile(
                    command.logUUID,
                    command.logLevel.value,
                    null,
                    null
                )
            is LoggingCommands.UploadLogsInRange ->
                loggingService.uploadLogsInRange(command.startDate, command.endDate, command.logLevel.value)
            is LoggingCommands.UploadCurrentBillIdLog ->
                loggingService.uploadCurrentBillIdLog(command.logLevel)
            is LoggingCommands.ClearLogs ->
                loggingService.clearAll()
            else -> unhandledOrIgnored(command, LoggingCommands::class)
        }
    }
}
