/*
 * Defines the contract of a logger that records levelled messages with metadata and a component,
 * and uploads stored logs filtered by bill identifier, level, components and regex, or by time
 * range. It also exposes shared metadata, a clock and network connection details.
 */
package com.melvavik.ono.common.logging

import com.melvavik.ono.common.models.OnoNetworkConnectionInfo

interface ILogger {
    companion object {
        val preFirstTransactionLogsID = "PRE_FIRST_TRANSACTION_LOGGING_CLIENT_BILL_ID"
    }

    /**
     * Logger's level helpers always call this with metadata that holds a "tag" entry.
     */
    fun logMessage(
        logLevel: LogLevel,
        message: String,
        metadata: Map<Any, Any>?,
        component: String?
    )

    fun uploadLogFile(
        clientBillIdentifier: String,
        minLogLevel: Int,
        excludeComponents: Array<String?>?,
        excludeRegex: String?
    ): Boolean

    fun uploadLogsInRange(
        startDate: Long,
        endDate: Long,
        logLevel: Int
    )

    fun setMetaValue(key: String, value: Any): Any

    fun setClientBillIdentifier(clientBillIdentifier: String)

    fun checkExists(clientBillIdentifier: String): Boolean

    val globalMetadata: Map<String, Any>

   val currentTimeMillis: Long

    val connectionInfo: OnoNetworkConnectionInfo
    fun uploadCurrentBillIdLog(logLevel: LogLevel)
    fun clearAll()
}

