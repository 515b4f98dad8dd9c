/*
 * Stores log messages in a local SQLite table keyed by client bill identifier and returns them for
 * upload and cleanup. A single process-wide adapter is created once through init and then read
 * through instance, which throws until init has run. Each method opens the writable database from
 * one shared DbHelper, builds its WHERE clause with whereEquals or whereIn, and binds its values
 * as selection arguments. putLogMessage writes logs, setUploading sets their uploading flag,
 * getLogMessages reads them back by that flag, and deleteUploadedLogs, deleteLogs or
 * deleteSingleExpiredLog remove them.
 */
package com.melvavik.ono.android.logging.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.melvavik.ono.common.logging.ILogger
import com.melvavik.ono.common.logging.Logger
import java.util.Date
import java.util.regex.Pattern

/**
 * Only the companion can construct it, so every caller shares the one adapter held there.
 */
class DbAdapter private constructor(context: Context) {

    /**
     * Opened at DbContract.Version.v3_UPLOADING. A database file stored at another version goes
     * through DbHelper's onUpgrade or onDowngrade when it is first opened.
     */
    private val helper: DbHelper = DbHelper(context, DbContract.Version.v3_UPLOADING)

    @Suppress("SameParameterValue")
    private fun whereEquals(vararg columns: String): String = buildString {
        var notFirst = false
        for (column in columns) {
            if (notFirst) {
                append(" AND ")
            } else {
                notFirst = true
            }
            append(column).append("=?")
        }
    }

    /**
     * Adds one placeholder per expected argument, so whereIn(c, 3) gives c IN (?, ?, ?). A count
     * of zero or less gives c IN ().
     */
    private fun whereIn(column: String, howMany: Int): String = buildString {
        append(column).append(" IN (")
        if (howMany > 0) {
            var notFirst = false
            var i = 0
            while (i < howMany) {
                if (notFirst) {
                    append(", ")
                } else {
                    notFirst = true
                }
                append("?")
                i++
            }
        }
        append(")")
    }

    /**
     * Hands the open database to DbContract to reset and then closes it. The helper opens it again
     * on the next writableDatabase call.
     */
    fun resetDatabase() {
        helper.writableDatabase.run {
            DbContract.resetDatabase(this)
            close()
        }
    }

    /**
     * Returns the new row id, or -1 when the insert fails. A failure is logged and is not thrown
     * to the caller.
     */
    fun putLogMessage(clientBillIdentifier: String, logMessage: LogMessage): Long {
        val db = helper.writableDatabase

        val values = ContentValues(7).also {
            it.put(DbContract.Logs._CLIENT_BILL_ID, clientBillIdentifier)
            it.put(DbContract.Logs._LOG_LEVEL, logMessage.logLevel)
            it.put(DbContract.Logs._COMPONENT, logMessage.component)
            it.put(DbContract.Logs._MESSAGE, logMessage.message)
            it.put(DbContract.Logs._TIMESTAMP, logMessage.timestamp)
            it.put(DbContract.Logs._TIMESTAMP_MILLIS, logMessage.timestampMillis)
            // Gson writes null metadata as the text null, and getLogMessages maps that text back
            // to JsonNull.
            val metadataJSON = GSON.toJson(logMessage.metadata)
            it.put(DbContract.Logs._METADATA_JSON, metadataJSON)
        }
        var id = ERROR_INSERTING_ROW.toLong()

        db.beginTransaction()
        try {
            // insertOrThrow turns a failed insert into an exception. The catch then runs, the
            // transaction ends without being marked successful, and the insert is rolled back.
            id = db.insertOrThrow(DbContract.Logs.TABLE_NAME, null, values)
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e(TAG, "Could not insert row: ${logMessage.message}. Got error: $e")
        } finally {
            db.endTransaction()
        }

        if (id == ERROR_INSERTING_ROW.toLong()) {
            val info = HashMap<String, String>()
            info["message"] = logMessage.message
            info["logLevel"] = logMessage.logLevel.toString()
            Log.d(TAG, "Could not insert row: ")
        }

        return id
    }

    /**
     * With no list, the WHERE clause is 1, which matches and deletes every row. With a list of n
     * ids, the clause is an IN of n placeholders bound to those ids. Returns the number of rows
     * deleted.
     */
    fun deleteLogs(clientBillIdentifiers: List<String>? = null): Int =
        helper.writableDatabase.delete(
            DbContract.Logs.TABLE_NAME,
            clientBillIdentifiers?.size?.let {
                whereIn(
                    DbContract.Logs._CLIENT_BILL_ID,
                    it
                )
            } ?: "1",
            clientBillIdentifiers?.toTypedArray()
        )

    /**
     * Removes only the rows of this bill whose uploading flag is 1. Rows of the bill that are not
     * marked for upload stay in place.
     */
    fun deleteUploadedLogs(clientBillIdentifier: String): Int {
        val db = helper.writableDatabase
        return db.delete(
            DbContract.Logs.TABLE_NAME, whereEquals(DbContract.Logs._UPLOADING, DbContract.Logs._CLIENT_BILL_ID),
            arrayOf("1", clientBillIdentifier)
        )
    }

    /**
     * Finds one row older than expiryDate and deletes every row of that row's bill, not only the
     * old rows. Returns the bill it found, or null when nothing has expired. Callers can repeat
     * the call until it returns null, clearing stale bills one at a time.
     */
    fun deleteSingleExpiredLog(expiryDate: Date): StaleLog? {
        val db = helper.writableDatabase
        // The lookup and the delete share one transaction, so the returned bill matches what was
        // removed. An exception leaves the transaction unmarked and rolls it back.
        db.beginTransaction()
        try {
            // No order is given, so SQLite chooses which expired row is picked. The limit of 1
            // keeps the read to a single row.
            val cursor = db.query(
                DbContract.Logs.TABLE_NAME,
                arrayOf(
                    DbContract.Logs._CLIENT_BILL_ID,
                    DbContract.Logs._TIMESTAMP_MILLIS
                ),
                DbContract.Logs._TIMESTAMP_MILLIS + " < ?",
                arrayOf(
                    expiryDate.time.toString()
                ),
                null,
                null,
                null,
                "1"
            )
            val result = if (cursor.moveToFirst())
                StaleLog(
                    clientBillIdentifier = cursor.getString(0),
                    lastModifiedTimestampMillis = cursor.getLong(1)
                ) else
                null
            cursor.close()
            result?.run {
                Logger.i(
                    TAG,
                    "We have a bill with a stale log, remove it: ${this.clientBillIdentifier}"
                )
                // A null bill id needs IS NULL, because column=? never matches NULL in SQL.
                if (clientBillIdentifier == null) {
                    db.delete(
                        DbContract.Logs.TABLE_NAME,
                        DbContract.Logs._CLIENT_BILL_ID + " IS NULL",
                        null
                    )
                } else {
                    db.delete(
                        DbContract.Logs.TABLE_NAME,
                        whereEquals(DbContract.Logs._CLIENT_BILL_ID),
                        arrayOf(clientBillIdentifier)
                    )
                }
            }
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Holds the bill id and millisecond timestamp of the expired row that triggered the delete.
     * The id is null when that row had no bill id.
     */
    data class StaleLog(val clientBillIdentifier: String?, val lastModifiedTimestampMillis: Long)

    /**
     * Reads at most one row, so the cost stays the same however many logs the bill has.
     */
    fun checkLogExists(clientBillIdentifier: String): Boolean {
        val db = helper.writableDatabase
        val cursor = db.query(
            DbContract.Logs.TABLE_NAME,
            arrayOf(
                DbContract.Logs._CLIENT_BILL_ID
            ),
            whereEquals(DbContract.Logs._CLIENT_BILL_ID),
            arrayOf(clientBillIdentifier),
            null,
            null,
            null,
            "1"
        )
        val result = cursor.moveToFirst()
        cursor.close()
        return result
    }

    /**
     * @param minLogLevel the log messages selected will be greater than or equal to this.
     * @param excludeComponents the logs generated by any of these components will be excluded.
     * @param excludeRegex the log messages matching this regex will be excluded.
     * @return the log messages with the given upload status, oldest first.
     */
    fun getLogMessages(
        clientBillIdentifier: String,
        minLogLevel: Int,
        excludeComponents: Array<String?>?,
        excludeRegex: String?,
        uploading: Int
    ): List<LogMessage> {
        val db = helper.writableDatabase
        val selection = StringBuilder(
            whereEquals(DbContract.Logs._CLIENT_BILL_ID)
        )
        val selectionArgs = ArrayList<String>()
        selectionArgs.add(clientBillIdentifier)
        // Each argument is appended in the same order as its placeholder, so every ? binds to the
        // right value.
        selection.append(" AND ").append(DbContract.Logs._LOG_LEVEL).append(">=?")
        selectionArgs.add(minLogLevel.toString())
        selection.append(" AND ").append(DbContract.Logs._UPLOADING).append("=?")
        selectionArgs.add(uploading.toString())
        // Null entries are skipped. Each other entry adds one component!=? term, so two names add
        // two terms.
        excludeComponents?.forEach {
            if (it != null) {
                selection.append(" AND ").append(DbContract.Logs._COMPONENT).append("!=?")
                selectionArgs.add(it)
            }
        }

        // Ordering by _ID DESC with the limit keeps the newest MAX_LOG_MESSAGE_LIMIT matching
        // rows, so with 6000 matches the oldest 1000 are dropped. The regex filter runs after this
        // limit, so the result can be shorter than the limit even when more rows match.
        val cursor = db.query(
            DbContract.Logs.TABLE_NAME,
            arrayOf(
                DbContract.Logs._LOG_LEVEL,
                DbContract.Logs._COMPONENT,
                DbContract.Logs._MESSAGE,
                DbContract.Logs._TIMESTAMP_MILLIS,
                DbContract.Logs._METADATA_JSON,
                DbContract.Logs._UPLOADING
            ),
            selection.toString(),
            selectionArgs.toTypedArray(),
            null,
            null,
            DbContract.Logs._ID + " DESC",
            "$MAX_LOG_MESSAGE_LIMIT"
        )
        // Above debug level, accessory chatter is dropped unless a regex is given
        val excludePattern = (
            if (excludeRegex == null && minLogLevel > 1) "(AbstractAccessory|MiuraPaymentAccessory)"
            else excludeRegex
        )?.let { Pattern.compile(it) }

        val result = ArrayList<LogMessage>(cursor.count)
        val jsonParser = JsonParser()
        // Rows come newest first; walk backwards to return them oldest first
        cursor.moveToLast()
        // An empty cursor reports isBeforeFirst, so with no rows the loop body never runs.
        while (!cursor.isBeforeFirst) {
            val logLevel = cursor.getInt(0)
            val component: String = cursor.getString(1)
            val message: String = cursor.getString(2)
            val timestampMillis = cursor.getLong(3)
            val metadataJSON: String = cursor.getString(4)
            // The stored text null becomes JsonNull. Text that fails to parse, or parses to
            // something other than an object, becomes an object holding the exception text and the
            // raw stored JSON, so the row is still returned.
            val metadata: JsonElement = try {
                if ("null" == metadataJSON) JsonNull.INSTANCE
                else jsonParser.parse(metadataJSON).asJsonObject
            } catch (e: Exception) {
                JsonObject().also { jsonObject ->
                    jsonObject.add("yocoJsonParseError", JsonPrimitive(e.toString()))
                    jsonObject.add("rawJSONMetadata", JsonPrimitive(metadataJSON))
                }
            }
            // find matches anywhere in the message, so a message that merely contains an excluded
            // name is dropped.
            if (excludePattern == null || !excludePattern.matcher(message).find()) {
                result.add(LogMessage(logLevel, component, message, timestampMillis, metadata))
            }
            cursor.moveToPrevious()
        }
        cursor.close()
        return result
    }

    /**
     * @return ids in a list
     */
    fun getLogsInRange(startDate: Long, endDate: Long): List<String> {
        val cursor = helper.writableDatabase.query(
            true,
            DbContract.Logs.TABLE_NAME,
            arrayOf(
                DbContract.Logs._CLIENT_BILL_ID
            ),
            DbContract.Logs._TIMESTAMP_MILLIS + " BETWEEN ? AND ?",
            arrayOf(startDate.toString(), endDate.toString()),
            null,
            null,
            null,
            null
        )
        val result = ArrayList<String>(cursor.count)
        while (cursor.moveToNext()) {
            result.add(cursor.getString(0))
        }
        cursor.close()
        return result
    }

    /**
     * Moves every row stored under ILogger.preFirstTransactionLogsID to the given bill and returns
     * how many rows moved, which is 0 when there are none.
     */
    fun linkPreFirstTransactionLogsTo(clientBillIdentifier: String): Int {
        var result = 0
        helper.writableDatabase.apply {
            val values = ContentValues(1)
            values.put(DbContract.Logs._CLIENT_BILL_ID, clientBillIdentifier)
            beginTransaction()
            try {
                result = update(
                    DbContract.Logs.TABLE_NAME,
                    values,
                    whereEquals(DbContract.Logs._CLIENT_BILL_ID),
                    arrayOf(ILogger.preFirstTransactionLogsID)
                )
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
        return result
    }

    /**
     * @param excludeComponents the logs generated by any of these components will be excluded.
     * @return rows affected
     */
    fun setUploading(
        clientBillIdentifier: String?,
        minLogLevel: Int,
        excludeComponents: Array<String?>?,
        excludeRegex: String?,
        uploading: Int,
    ): Int {
        var selection: StringBuilder? = null
        var selectionArgs: ArrayList<String>? = null

        helper.writableDatabase.run {
            val values = ContentValues(1).also {
                it.put(DbContract.Logs._UPLOADING, uploading)
            }

            if (clientBillIdentifier != null) {
                selection = StringBuilder(
                    whereEquals(DbContract.Logs._CLIENT_BILL_ID)
                )
                selectionArgs = ArrayList<String>().also {
                    it.add(clientBillIdentifier)
                }
                selection!!.append(" AND ").append(DbContract.Logs._LOG_LEVEL).append(">=?")
                selectionArgs!!.add(minLogLevel.toString())
                excludeComponents?.forEach { excludedComponent ->
                    if (excludedComponent != null) {
                        selection!!.append(" AND ").append(DbContract.Logs._COMPONENT).append("!=?")
                        selectionArgs!!.add(excludedComponent)
                    }
                }
            }

            beginTransaction()
            try {
                val result = update(
                    DbContract.Logs.TABLE_NAME,
                    values,
                    selection?.toString(),
                    selectionArgs?.toTypedArray()
                )
                setTransactionSuccessful()
                // Because run is inline, returning here exits setUploading itself. The fallback 0
                // below is reached only after the catch.
                return result
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to update logs due to : ${e.message}")
            } finally {
                endTransaction()
            }
        }
        return 0
    }

    /**
     * Opens the log database file and leaves schema creation and upgrades to DbContract.
     */
    class DbHelper constructor(
        context: Context,
        val version: Int
    ) : SQLiteOpenHelper(context, DATABASE_NAME, null, version) {
        companion object {
            private const val DATABASE_NAME = "yoco_logs.db"
        }

        override fun onCreate(db: SQLiteDatabase) {
            DbContract.createDatabase(db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            DbContract.upgradeDatabase(db, oldVersion, newVersion)
        }

        /**
         * Moving to an older version calls DbContract.resetDatabase, the same call resetDatabase
         * uses, rather than migrating the stored rows.
         */
        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            DbContract.resetDatabase(db)
        }
    }

    companion object {
        val instance: DbAdapter
            get() = adapter ?: throw IllegalStateException("Database adapter needs to be initialised before use.")

        /**
         * Later calls return at once, so the first context passed in is the one used. Storing the
         * application context keeps the adapter from holding on to an Activity.
         */
        fun init(context: Context) {
            if (adapter != null) {
                return
            }
            val applicationContext = context.applicationContext
            adapter = DbAdapter(applicationContext)
        }

        /**
         * Shared serializer for metadata. Because it is a var, it can be replaced with a Gson that
         * has other settings before logs are written.
         */
        var GSON: Gson = GsonBuilder().create()

        /**
         * putLogMessage returns this value when no row was inserted. It equals the -1 that
         * SQLiteDatabase.insert returns on failure.
         */
        private const val ERROR_INSERTING_ROW = -1
        private var adapter: DbAdapter? = null
        private val TAG = DbAdapter::class.java.simpleName

        /**
         * Maximum number of log rows read in one query.
         */
        private const val MAX_LOG_MESSAGE_LIMIT = 5000
    }
}
