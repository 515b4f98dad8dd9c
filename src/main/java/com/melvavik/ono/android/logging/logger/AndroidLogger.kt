/*
 * AndroidLogger sends every log message to logcat and, once a bill identifier is set, also stores
 * it through DbAdapter on a background AsyncTask, tagged with that bill. Uploads read a bill's
 * pending rows under uploadLock, mark them as uploading, and pass them with the shared global
 * metadata to a LogWriteJob queued on JobsManager. The job's completion callback then deletes
 * those rows or resets their flag. Construction initialises DbAdapter, fills the device and app
 * metadata, and schedules a stale-log cleaner on the main looper that reschedules itself every
 * hour. Switching to a new bill identifier either links the pre-first-transaction logs to it or
 * uploads the previous bill.
 */
package com.melvavik.ono.android.logging.logger

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.os.ConfigurationCompat
import com.melvavik.ono.android.api.ApiBodyBuilder
import com.melvavik.ono.android.api.jobs.JobsManager
import com.melvavik.ono.android.api.jobs.LogWriteJob
import com.melvavik.ono.android.logging.data.DbAdapter
import com.melvavik.ono.android.logging.data.DbAdapter.StaleLog
import com.melvavik.ono.android.logging.data.LogMessage
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.enums.NetworkConnectionType
import com.melvavik.ono.common.logging.ILogger
import com.melvavik.ono.common.logging.LogLevel
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.OnoNetworkConnectionInfo
import java.lang.ref.WeakReference
import java.util.Date
import java.util.HashMap
import java.util.Locale

class AndroidLogger(context: Context): ILogger {
    companion object {
        private val TAG = OnoSDK.loggingTag("Logger", "AndroidLogger")

        /**
         * 60 × 60 × 1000 = 3,600,000 ms, which is also the interval the cleaner waits between
         * passes after the first one.
         */
        val ONE_HOUR: Long = 60L * 60L * 1000L
        private const val LOG_RETENTION_IN_HOURS = 24 * 7  // Limit log retention to 7days
        /**
         * 168 hours × 3,600,000 ms = 604,800,000 ms, which cleanupLogs subtracts from the current
         * time to get the deletion cutoff.
         */
        private val LOG_RETENTION_INTERVAL_MILLIS: Long = LOG_RETENTION_IN_HOURS * ONE_HOUR
        private const val INITIAL_CLEANER_DELAY: Long = 5000 // 5 seconds
    }

    /**
     * This one map instance is changed in place by setMetaValue and by the globalMetadata getter,
     * and it is passed as-is to every LogWriteJob, so later changes show up in later uploads.
     */
    private val _globalMetadata: MutableMap<String, Any>

    /**
     * Only a weak reference to the application context is kept, so the getters that need it must
     * handle get() returning null.
     */
    private val applicationContext: WeakReference<Context> = context.applicationContext.let { WeakReference(it)  }
    private val jobsManager: JobsManager

    /**
     * Stays null until setClientBillIdentifier is called, and while it is null logMessage writes
     * only to logcat.
     */
    private var _clientBillIdentifier: String? = null

    /**
     * Held both while a message is inserted and while rows are read and then marked for upload, so
     * no insert can land between the read and the mark.
     */
    private val uploadLock = Any()

    /**
     * Goes through logMessage with a null component, so a tag starting with "OnoSDK>" is
     * compacted, and the level defaults to INFO.
     */
    fun appLog(tag:String, message: String, logLevel: LogLevel = LogLevel.INFO) {
        this.logMessage(logLevel, message, mapOf("tag" to tag), null)
    }

    private fun scheduleCleaner(futureMillis: Long) {
        // Runs on the main thread after the delay; cleanupLogs then starts the AsyncTask from
        // there.
        Handler(Looper.getMainLooper()).postDelayed( { cleanupLogs() }, futureMillis)
    }

    private fun cleanupLogs() {
        // For example, if the current time is T, rows last modified before T − 604,800,000 ms are
        // deleted by the task.
        val  date = Date(System.currentTimeMillis() - LOG_RETENTION_INTERVAL_MILLIS)
        StaleLogCleanerTask(this).execute(date)
    }

    // For logcat consumption
    fun doInternalLog(logLevel: LogLevel, tag: String, message: String) {
        // TRACE and DEBUG both print at logcat debug priority; any other level is not printed at
        // all.
        when (logLevel) {
            LogLevel.TRACE -> Log.d(tag,message)
            LogLevel.DEBUG -> Log.d(tag,message)
            LogLevel.INFO -> Log.i(tag,message)
            LogLevel.WARN -> Log.w(tag,message)
            LogLevel.ERROR -> Log.e(tag,message)
            else -> {}
        }
    }

    init {
        // DbAdapter is initialised first because every later call, including the scheduled
        // cleaner, goes through DbAdapter.instance.
        DbAdapter.init(context)

        jobsManager = JobsManager(context, "android_logger")

        // The first pass runs 5 seconds from now, and each pass schedules the next one an hour
        // later from onPostExecute.
        scheduleCleaner(INITIAL_CLEANER_DELAY)

        this._globalMetadata = HashMap(11)

        this._globalMetadata[Logger.KEY_APP_VERSION] = AndroidHelper.getAppVersion(context)
        this._globalMetadata[Logger.KEY_APP_PACKAGE_NAME] = AndroidHelper.getAppPackageName(context)
        this._globalMetadata[Logger.KEY_ONO_SDK_VERSION] = "1.23.6"
        this._globalMetadata[Logger.KEY_API_VERSION] = AndroidHelper.apiVersion
        this._globalMetadata[Logger.KEY_OS_NAME] = AndroidHelper.getOsName()
        this._globalMetadata[Logger.KEY_OS_VERSION] = AndroidHelper.getOsVersion()
        this._globalMetadata[Logger.KEY_BUILD_NUMBER] = AndroidHelper.getBuildNumber(context)
        this._globalMetadata[Logger.KEY_DEVICE_DETAILS] = AndroidHelper.getDeviceDetails()
        this._globalMetadata[Logger.KEY_DEVICE_MANUFACTURER] = AndroidHelper.getManufacturer()
        this._globalMetadata[Logger.KEY_DEVICE_MODEL] = AndroidHelper.getModel()
        this._globalMetadata[Logger.KEY_DEVICE_NAME] = AndroidHelper.getProduct()
        this._globalMetadata[Logger.KEY_DEVICE_TYPE] = AndroidHelper.getDeviceType()

        // The Android ID serves as the device identifier
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // uploadLogFile reads this value back from the map as the device id it hands to the job.
        this._globalMetadata[Logger.KEY_DEVICE_IDENTIFIER] = deviceId
    }

    /**
     * The two locale keys are rewritten on every read, so they follow locale changes. If that
     * throws, the failure is logged at DEBUG and the map is returned without the update.
     */
    override val globalMetadata: MutableMap<String, Any> get() {
        try {
            this._globalMetadata[Logger.KEY_APP_LOCALE] = Locale.getDefault().toString()
            this.applicationContext.get()?.resources?.configuration?.let {
                this._globalMetadata[Logger.KEY_SYSTEM_LOCALE] =
                    if (Build.VERSION.SDK_INT < 23)
                        ConfigurationCompat.getLocales(it)[0].toString()
                    else
                        it.locale.toString()
            }
        } catch (ex: Exception) {
            this.appLog(TAG, "Failed to get the locale: ${ex.message}", LogLevel.DEBUG)
        }

        return this._globalMetadata
    }

    override fun logMessage(logLevel: LogLevel, message: String, metadata: Map<Any, Any>?, component: String?) {
        // The tag comes from the "tag" metadata key; if the metadata is null or has no such key,
        // the tag is "UNKNOWN".
        val tag: String = metadata?.get("tag") as String? ?: "UNKNOWN"
        doInternalLog(logLevel, tag, message)

        var compName = component ?: Logger.Component.ONO_SDK_COMPONENT
        var updatedMetadata = metadata

        // With no component, only a tag such as "OnoSDK>X" is compacted and any other tag is kept.
        // With a component, the tag is always compacted. Null metadata stays null in both cases.
        if (component == null) {
            if (tag.startsWith(prefix = "OnoSDK>", ignoreCase = true)) {
                updatedMetadata = metadata?.plus("tag" to Logger.compactTag(tag))
            }
        } else {
            updatedMetadata = metadata?.plus("tag" to Logger.compactTag(tag))
        }

        // The bill is read now and passed as args[0], so a message stays with the bill that was
        // current when it was logged, even if setClientBillIdentifier runs before the task does.
        _clientBillIdentifier?.let {
            object : AsyncTask<String, Void, Long>() {
                override fun doInBackground(vararg args: String): Long {
                    // The timestamp is taken when the background task runs, not when logMessage
                    // was called, and the metadata is stored as a Gson JSON tree.
                    return synchronized(uploadLock) { DbAdapter.instance.putLogMessage(
                        args[0],
                            LogMessage(
                                logLevel.value, compName, message, (System.currentTimeMillis()),
                                (ApiBodyBuilder.gson(false)).toJsonTree(updatedMetadata)
                            )
                    ) }
                }
            }.execute(it)
        }
    }

    override fun uploadLogFile(clientBillIdentifier: String, minLogLevel: Int, excludeComponents: Array<String?>?, excludeRegex: String?): Boolean {
        // Rows are read with uploading flag 0 and then marked 1, so a later call does not pick
        // them up again. On failure, every row is reset to 0, because a null bill at TRACE is the
        // widest filter. On success, this bill's uploaded rows are deleted.
        val logMessages = synchronized(uploadLock) {
            val messages = DbAdapter.instance.getLogMessages(clientBillIdentifier, minLogLevel, excludeComponents, excludeRegex, 0)
            DbAdapter.instance.setUploading(clientBillIdentifier, minLogLevel, excludeComponents, excludeRegex, 1)
            messages
        }
        // isRelease is true only when minLogLevel is above LogLevel.DEBUG.value.
        val devId = this._globalMetadata[Logger.KEY_DEVICE_IDENTIFIER] as String?
        val isRelease = minLogLevel > LogLevel.DEBUG.value
        jobsManager.addJobInBackground(
            LogWriteJob(
                clientBillIdentifier, devId, isRelease, this._globalMetadata,
                logMessages
            // The job is persisted, so its completion must serialize (lambdas are not by default).
            ) @JvmSerializableLambda { success: Boolean ->
                if (success) {
                    DbAdapter.instance.deleteUploadedLogs(clientBillIdentifier)
                } else {
                    DbAdapter.instance.setUploading(null, LogLevel.TRACE.value, null, null, 0)
                }
            }
        )
        // The job is queued even when no rows matched; the result only reports whether any rows
        // were picked up.
        return logMessages.isNotEmpty()
    }

    override fun uploadLogsInRange(startDate: Long, endDate: Long, minLogLevel: Int) {
        // getLogsInRange returns bill identifiers, and each one is uploaded in full with no
        // excluded components and no exclude pattern.
        val identifiers = DbAdapter.instance.getLogsInRange(startDate,endDate)
        uploadLogsForIdentifiers(identifiers, minLogLevel)
    }


    private fun uploadLogsForIdentifiers(clientBillIdentifiers: List<String>, minLogLevel: Int) {
        // Runs the uploads one bill after another on a background thread, because uploadLogFile
        // does its database reads and writes on the thread that calls it.
        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg args: Void?): Void? {
                for (bill in clientBillIdentifiers) {
                    uploadLogFile(bill, minLogLevel, null, null)
                }
                return null
            }
        }.execute()
    }


    override fun setMetaValue(key: String, value: Any): Any {
        // Can overwrite any key, including the built-in ones set in init.
        this._globalMetadata[key] = value
        return value
    }

    override fun setClientBillIdentifier(clientBillIdentifier: String) {
        // Setting the same identifier again does nothing: there is no linking and no upload.
        if (clientBillIdentifier == _clientBillIdentifier) {
            appLog(
                TAG,
                "ClientBillIdentifier is already: ${clientBillIdentifier} ignoring",
                LogLevel.DEBUG
            )

            return
        }

        // For example, if the current bill is "A", switching to preFirstTransactionLogsID is
        // refused; if the current bill is null or already that id, the switch is allowed.
        if (_clientBillIdentifier != null && _clientBillIdentifier != ILogger.preFirstTransactionLogsID && clientBillIdentifier == ILogger.preFirstTransactionLogsID) {
            // We are not allowed to change from a non null client bill id to PreFirstTransactionLogsId
            appLog(
                TAG,
                "Forbidden from changing a non-null clientBillId to: ${clientBillIdentifier}",
                LogLevel.DEBUG
            )

            return
        }

        // The old value is kept so the code below can decide what to do with the previous bill
        // after the switch.
        val previousId = _clientBillIdentifier

        // The field is set before the messages below are logged, so those messages are stored
        // under the new bill.
        _clientBillIdentifier = clientBillIdentifier

        val level = LogLevel.DEBUG
        appLog(TAG, "Setting clientBillIdentifier: ${clientBillIdentifier}",level )

        // If rows already exist for this bill, it was used before, and that is logged at INFO as a
        // restart.
        if (DbAdapter.instance.checkLogExists(clientBillIdentifier)) {
            appLog(TAG, ">>>>>>>>>>>>>>>>>>>>>>>> APP RESTARTED <<<<<<<<<<<<<<<<<<<<<<<<")
        } else {
            appLog(TAG, "Creating new bill ${clientBillIdentifier}", level)
        }

        // Logs from the pre-first-transaction id are re-tagged to the new bill. From null, nothing
        // further happens. From any other bill, that bill is uploaded at INFO and above.
        when (previousId) {
            ILogger.preFirstTransactionLogsID -> {
                appLog(
                    TAG,
                    ">>>>>>>> Linking pre-transacting logs to $clientBillIdentifier <<<<<<<<<",
                    LogLevel.INFO
                )
                appLog(TAG, "-".repeat(30), LogLevel.INFO)
                linkPreFirstTransactionLogsTo(clientBillIdentifier)
            }

            null -> {}
            else -> {
                appLog(TAG, "Switching bill to ${clientBillIdentifier}", level)
                // This upload runs on the thread that called setClientBillIdentifier.
                uploadLogFile(previousId, (LogLevel.INFO.value), null, null)
            }
        }
    }

    override fun checkExists(clientBillIdentifier: String): Boolean {
        val exists = DbAdapter.instance.checkLogExists(clientBillIdentifier)
        appLog(TAG, "$clientBillIdentifier Exists: $exists",LogLevel.DEBUG)
        return exists
    }

    override val currentTimeMillis: Long get() {
        return System.currentTimeMillis()
    }

    override val connectionInfo: OnoNetworkConnectionInfo get() {
        val context = this.applicationContext.get()
        // Once the context is gone, fixed error text and a signal strength of −2 are returned.
        if (context == null) {
            return OnoNetworkConnectionInfo(
                NetworkConnectionType.None,
            "<ERROR: NULL APPLICATION CONTEXT>",
                -2,
            "<ERROR: NULL APPLICATION CONTEXT>"
            )
        }

        val connType = AndroidHelper.getConnectionType(context)
        // On Wi-Fi, the name and signal come from the Wi-Fi helpers and the last field is the type
        // name; on every other type, the carrier helpers fill all three.
        return when (connType) {
            NetworkConnectionType.Wifi -> OnoNetworkConnectionInfo(
                connType,
                AndroidHelper.getWifiName(context),
                AndroidHelper.getWifiSignalStrength(context),
                connType.name
            )

            else -> OnoNetworkConnectionInfo(
                connType,
                AndroidHelper.getCarrierName(context),
                AndroidHelper.getSignalStrength(context),
                AndroidHelper.getCarrierNetworkType(context)
            )
        }
    }

    fun linkPreFirstTransactionLogsTo(clientBillIdentifier: String) {
        DbAdapter.instance.linkPreFirstTransactionLogsTo(clientBillIdentifier)
    }

    override fun uploadCurrentBillIdLog(logLevel: LogLevel) {
        // The pre-first-transaction id is treated as having no bill, so only a real bill
        // identifier is uploaded.
        var clientBid: String? = _clientBillIdentifier
        if (clientBid != null) {
            if (clientBid == ILogger.preFirstTransactionLogsID)
                clientBid = null
            if (clientBid != null)
                uploadLogFile(clientBid, logLevel.value, null, null)
        }
    }

    override fun clearAll() {
        DbAdapter.instance.deleteLogs()
    }

    /**
     * The task holds the logger for as long as it runs, and it uses the logger for both logging
     * and rescheduling.
     */
    private class StaleLogCleanerTask(private val logger: AndroidLogger) : AsyncTask<Date, StaleLog, List<String?>>() {
        /**
         * Deletes, one by one, the logs last modified before the given date, then reschedules itself.
         */
        private val LOG_CLEANER_TAG = OnoSDK.loggingTag("Logger", "StaleLogCleanerTask")

        override fun doInBackground(vararg params: Date): List<String?> {
            logger.appLog(LOG_CLEANER_TAG, "Check for stale logs", LogLevel.DEBUG)

            val deletedClientBillIds: MutableList<String?> = ArrayList()
            if (params != null && params.isNotEmpty()) {
                var logFile: StaleLog?
                while (true) {
                    // Each call deletes at most one expired log, so the loop runs until a call
                    // returns null; every deleted log is reported through publishProgress.
                    logFile = DbAdapter.instance.deleteSingleExpiredLog(params[0])
                    if (logFile != null) {
                        val clientBillIdentifier = logFile.clientBillIdentifier
                        // A deleted log with a null identifier is still reported but is left out
                        // of the returned list.
                        if (clientBillIdentifier != null) {
                            deletedClientBillIds.add(clientBillIdentifier)
                        }
                        publishProgress(logFile)
                    }

                    if (logFile == null) {
                        break
                    }
                }
            }

            return deletedClientBillIds
        }

        override fun onProgressUpdate(vararg values: StaleLog) {
            if (values != null && values.isNotEmpty()) {
                values[0].let {
                    logger.appLog(
                        LOG_CLEANER_TAG, "Removing log file '${it.clientBillIdentifier}' " +
                            "with last modified date of ${it.lastModifiedTimestampMillis}", LogLevel.DEBUG
                    )
                }
            }
        }

        /**
         * onPostExecute runs on the main thread. Because the next pass is scheduled only here, if
         * this schedule call throws, no further cleanup passes run.
         */
        override fun onPostExecute(result: List<String?>) {
            try {
                logger.appLog(LOG_CLEANER_TAG, "Finished cleaning stale logs for bills: ${result}", LogLevel.DEBUG)
                logger.scheduleCleaner(ONE_HOUR)
            } catch (ex: Exception) {
                //  in case the call to this.ScheduleCleaner(ONE_HOUR) fails
            }
        }
    }
}
