/*
 * Defines the SQLite schema for the logs table and the steps that create, reset or upgrade it.
 * Column names and type fragments are joined into the CREATE statement. DbVersion reports the
 * newest schema version. upgradeDatabase either drops and rebuilds the table or runs the ALTER
 * scripts for the step from 2 to 3.
 */
package com.melvavik.ono.android.logging.data

import android.database.sqlite.SQLiteDatabase

internal object DbContract {

    object Version {
        internal val v1_BASE_VERSION = 1
        internal val v2_TIMESTAMP_MILLIS = 2
        internal val v3_UPLOADING = 3
    }

    object Logs {
        val TABLE_NAME = "logs"

        val _ID = "_id"
        val _CLIENT_BILL_ID = "bill_id"
        val _LOG_LEVEL = "logLevel"
        val _COMPONENT = "component"
        val _MESSAGE = "message"
        val _TIMESTAMP = "timestamp"
        val _TIMESTAMP_MILLIS = "timestamp_millis"
        val _METADATA_JSON = "metadata"
        val _UPLOADING = "uploading"

        /**
         * Expands to "CREATE TABLE logs ( _id INTEGER PRIMARY KEY AUTOINCREMENT, bill_id INTEGER,
         * logLevel INTEGER, ..." and ends with the uploading column, so new installs and resets
         * get the full current schema.
         */
        val SQL_CREATE_TABLE = "CREATE TABLE $TABLE_NAME ( $_ID$PRIMARY_KEY$COMMA$_CLIENT_BILL_ID$TYPE_INTEGER$COMMA$_LOG_LEVEL$TYPE_INTEGER" +
                "$COMMA$_COMPONENT$TYPE_TEXT$COMMA$_MESSAGE$TYPE_TEXT$COMMA$_TIMESTAMP$TYPE_TEXT$COMMA$_TIMESTAMP_MILLIS$TYPE_INTEGER$COMMA" +
                "$_METADATA_JSON$TYPE_TEXT$COMMA$_UPLOADING${TYPE_INTEGER} DEFAULT 0 NOT NULL )"

        /**
         * New data migration scripts *
         */
        val ADD_UPDATING_COLUMN = "ALTER TABLE $TABLE_NAME ADD COLUMN $_UPLOADING${TYPE_INTEGER} DEFAULT 0 NOT NULL;"
        /**
         * Run in list order by runMigrationScripts for the step from 2 to 3.
         */
        val V3_SCRIPTS = listOf(ADD_UPDATING_COLUMN)
    }

    private val PRIMARY_KEY = " INTEGER PRIMARY KEY AUTOINCREMENT"
    private val TYPE_INTEGER = " INTEGER"
    private val TYPE_TEXT = " TEXT"
    private val TYPE_BOOLEAN = " BOOLEAN"
    private val COMMA = ", "

    val DbVersion: Int
        get() = Version.v3_UPLOADING

    fun createDatabase(db: SQLiteDatabase) {
        db.execSQL(Logs.SQL_CREATE_TABLE)
    }

    /**
     * Any other version pair, such as 2 to 2, matches no branch and leaves the database unchanged.
     */
    fun upgradeDatabase(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Databases from the first version are rebuilt; later ones are migrated in place
        if (oldVersion == Version.v1_BASE_VERSION) {
            // The reset recreates the table from the current definition, so every row stored under
            // version 1 is lost.
            if (newVersion == Version.v2_TIMESTAMP_MILLIS) resetDatabase(db)
            else if (newVersion == Version.v3_UPLOADING) resetDatabase(db)
        } else if (oldVersion == Version.v2_TIMESTAMP_MILLIS && newVersion == Version.v3_UPLOADING) {
            // Existing rows are kept, and each one gets 0 in the new uploading column.
            runMigrationScripts(db, Logs.V3_SCRIPTS)
        }

    }

    fun resetDatabase(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS ${Logs.TABLE_NAME}")
        createDatabase(db)
    }

    fun runMigrationScripts(db: SQLiteDatabase, scripts: List<String>) {
        for (s in scripts) db.execSQL(s)
    }
}
