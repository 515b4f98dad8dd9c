/*
 * A process-wide singleton that forwards every ILogger call to a delegate registered through
 * instantiate. Until a delegate is registered, commands do nothing and queries return fallbacks:
 * false, an empty map, -1 or a None connection. The d, e, i and w helpers put the tag into the
 * metadata and go through logMessage, which flattens newlines before forwarding. The object also
 * holds metadata key names and component names.
 */
package com.melvavik.ono.common.logging

import com.melvavik.ono.common.enums.NetworkConnectionType
import com.melvavik.ono.common.models.OnoNetworkConnectionInfo

object Logger : ILogger {
    /**
     * Only instantiate can set this; while it is null, every forwarding call below is skipped.
     */
    var sharedLogger: ILogger? = null
        private set

    val KEY_APP_VERSION = "appVersion"
    val KEY_BUILD_NUMBER = "appBuildNumber"
    val KEY_APP_PACKAGE_NAME = "appName"
    private val KEY_MEMORY_USED_BYTES = "bytesMemoryUsed"
    private val KEY_TRANSACTION_UUID = "transactionUUID"
    val KEY_YOCO_SDK_VERSION = "sdkVersion"
    val KEY_ONO_SDK_VERSION = "onoSdkVersion"
    val KEY_INTEGRATOR_APP_VERSION = "integratorAppVersion"
    val KEY_DEVICE_MANUFACTURER = "make"
    val KEY_DEVICE_MODEL = "model"
    val KEY_DEVICE_NAME = "name"
    val KEY_OPERATING_SYSTEM = "operatingSystem"
    val KEY_API_VERSION = "osApiVersion"
    val KEY_OS_NAME = "osName"
    val KEY_OS_VERSION = "osVersion"
    val KEY_DEVICE_DETAILS = "deviceDetails"
    val KEY_DEVICE_TYPE = "hardwareDeviceType"
    val KEY_DEVICE_IDENTIFIER = "deviceIdentifier"
    val KEY_SYSTEM_LOCALE = "systemLocale"
    val KEY_APP_LOCALE = "appLocale"

    /**
     * Replaces any earlier delegate without a check, so the last registration wins.
     */
    fun instantiate(logger: ILogger) {
        this.sharedLogger = logger
    }

    /**
     * A call with only a tag and a message resolves to this overload rather than the defaulted
     * one, which then receives explicit nulls.
     */
    fun d(tag: String, message: String) {
        d(tag, message, null, null)
    }
    /**
     * For example, d("Net", "up", mapOf("a" to 1)) forwards DEBUG, "up" and {a=1, tag=Net}.
     */
    fun d(tag: String, message: String, metadata: Map<Any, Any>? = null, component: String? = null) {
            logMessage(
                LogLevel.DEBUG, message, joinMetaAndTag(tag, metadata), component
            )
        }
    fun e(tag: String, message: String) {
        this.e(tag, message, null, null)
    }
    fun e(tag: String, message: String, metadata: Map<Any, Any>? = null, component: String? = null) {
        logMessage(
            LogLevel.ERROR, message, joinMetaAndTag(tag, metadata), component
        )
    }
    fun i(tag: String, message: String) {
        this.i(tag, message, null, null)
    }
    fun i(tag: String, message: String, metadata: Map<Any, Any>? = null, component: String? = null) {
            logMessage(
                LogLevel.INFO, message, joinMetaAndTag(tag, metadata), component
            )
        }
    fun w(tag: String, message: String) {
        this.w(tag, message, null, null)
    }
    fun w(tag: String, message: String, metadata: Map<Any, Any>? = null, component: String? = null) {
        logMessage(
            LogLevel.WARN, message, joinMetaAndTag(tag, metadata), component
        )
    }

    /**
     * Only "\n" is replaced, so "a\nb" becomes "a⏎b", while "\r\n" becomes "\r⏎".
     */
    override fun logMessage(
        logLevel: LogLevel,
        message: String,
        metadata: Map<Any, Any>?,
        component: String?
    ) {
        // Keep every log entry on a single line
        sharedLogger?.logMessage(logLevel, message.replace("\n", "⏎"), metadata, component)
    }

    override fun uploadLogFile(
        clientBillIdentifier: String,
        minLogLevel: Int,
        excludeComponents: Array<String?>?,
        excludeRegex: String?
    ): Boolean {
       // Without a delegate, the upload reports false.
       return sharedLogger?.uploadLogFile(clientBillIdentifier, minLogLevel, excludeComponents, excludeRegex) ?: false
    }

    override fun uploadLogsInRange(
        startDate: Long,
        endDate: Long,
        logLevel: Int
    ) {
        sharedLogger?.uploadLogsInRange(startDate, endDate, logLevel)
    }

    /**
     * Returns its argument whether or not a delegate exists, so the call can wrap an expression,
     * as in val v = setMetaValue(k, x), which yields x.
     */
    override fun setMetaValue(key: String, value: Any): Any {
        sharedLogger?.setMetaValue(key, value)
        return value
    }

    override fun setClientBillIdentifier(clientBillIdentifier: String) {
        sharedLogger?.setClientBillIdentifier(clientBillIdentifier)
    }

    override fun checkExists(clientBillIdentifier: String): Boolean {
        return sharedLogger?.checkExists(clientBillIdentifier) ?: false
    }

    override val globalMetadata: Map<String, Any>
        get() = sharedLogger?.globalMetadata ?: mapOf()

   /**
    * plus builds a new map and lets the tag override an existing "tag" key: {tag=old, a=1} with
    * tag "T" becomes {tag=T, a=1}.
    */
   private fun joinMetaAndTag(tag: String, metadata: Map<Any, Any>?): Map<Any, Any> {
        return metadata?.plus(Pair("tag", tag)) ?: mapOf("tag" to tag)
    }

    // Shortens a tag like "A > B > C" to its last non-empty segment, "C>"
    fun compactTag(verboseTag: String): String {
        // Trimming happens before the split, so "A > B > C" gives ["A ", " B ", " C"], and the
        // last segment trims to "C".
        val segments = verboseTag.trim().split('>')
        // Whitespace-only segments count as non-empty: "A > >" splits into ["A ", " ", ""], picks
        // " ", and returns ">".
        val lastSegment = segments.findLast {
            it.isNotEmpty()
        }

        return if (lastSegment != null) {
            "${lastSegment.trim()}>"
        } else {
            // Reached only when every segment is empty, as with "" or ">", and the input is
            // returned unchanged.
            verboseTag
        }
    }

    /**
     * -1 marks that no delegate supplied a time.
     */
    override val currentTimeMillis: Long
        get() = sharedLogger?.currentTimeMillis ?: -1

    /**
     * Without a delegate, a new None-typed info is built on every read.
     */
    override val connectionInfo: OnoNetworkConnectionInfo get() {
        return sharedLogger?.connectionInfo
            ?: OnoNetworkConnectionInfo(
                NetworkConnectionType.None,
                null,
                -1,
                NetworkConnectionType.None.name
            )
    }

    override fun uploadCurrentBillIdLog(logLevel: LogLevel) {
        sharedLogger?.uploadCurrentBillIdLog(logLevel)
    }

    override fun clearAll() {
        sharedLogger?.clearAll()
    }

    /**
     * Component names that callers can pass as the component argument of the logging calls.
     */
    object Component {
        val ONO_SDK_COMPONENT = "onoSDK"
        val RKI_COMPONENT = "RKI"
        val UPDATE_COMPONENT = "update"
    }
}
