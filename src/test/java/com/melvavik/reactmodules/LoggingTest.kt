package com.melvavik.reactmodules

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * YCLogging as JS calls it: log lines, metadata and the bill id go to the core SDK's logger, and a
 * bill's log is uploaded to the core API (the stand-in server on loopback).
 */
@RunWith(RobolectricTestRunner::class)
class LoggingTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Starts the stand-in and points the app at it before the Application starts.
            JsHost.server
        }
    }

    private val server = JsHost.server

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val modules = (app as ReactApplication).reactNativeHost.reactInstanceManager.nativeModules
    /**
     * Fetched from the app's React registry, so the tests call the instance the package registered
     * and not a new one.
     */
    private val logging = modules["YCLogging"] as Logging

    @Before
    fun setUp() {
        // The logger stores rows from AsyncTasks; run them at once.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // What JS does once the user is signed in.
        val ono = modules["OnoSDKBridge"] as OnoSDKBridge
        ono.setCoreBaseURL(server.baseUrl())
        ono.setCoreAuthenticationToken("user-token-logging")
        // Runs whatever the two setters posted to the main thread before a test starts logging.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls for up to 15 seconds. Each round looks for an upload whose sourceUUID query matches
     * the bill, idles the main looper so pending work can run, and sleeps 20 ms. It returns the
     * rows of the first match, or throws when time runs out.
     */
    private fun uploadOf(bill: String): List<String> {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            server.store().logUploads().firstOrNull { it.query["sourceUUID"] == bill }?.let { return it.rows }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        throw AssertionError("No log upload for $bill reached the server")
    }

    @Test
    fun theLogLinesOfABillAreUploadedToTheCoreApi() {
        logging.setClientBillIdentifier("bill-js-1")
        // Level 2 with a metadata map, so the upload can be checked for the level, the component
        // and the metadata keys.
        logging.logMessage(2, "basket opened", JavaOnlyMap.of("items", 2.0, "till", "front"), "pos")
        logging.logMessage(4, "card declined", null, "pos")

        var uploaded: Any? = null
        // The callback's first argument reports whether an upload was made. A level of 0 and an
        // empty exclusion list send every line.
        logging.uploadLogFile("bill-js-1", 0, JavaOnlyArray(), { args -> uploaded = args[0] })

        // This is checked straight after the call, so the callback must already have run by the
        // time uploadLogFile returns.
        assertEquals(true, uploaded)
        val rows = uploadOf("bill-js-1")
        // single fails if the line is missing or appears twice in the upload.
        val opened = rows.single { it.contains("basket opened") }
        // Each row is JSON text, and the metadata entry "till" appears in the same row as the
        // line's level and component.
        assertTrue(opened, opened.contains("\"logLevel\":2") && opened.contains("\"component\":\"pos\"") && opened.contains("\"till\":\"front\""))
        assertTrue(rows.single { it.contains("card declined") }.contains("\"logLevel\":4"))
    }

    @Test
    fun theUploadLeavesOutLinesBelowTheLevelAndTheExcludedComponents() {
        logging.setClientBillIdentifier("bill-js-2")
        logging.logMessage(1, "debug line", null, "pos")
        logging.logMessage(3, "warning line", null, "pos")
        logging.logMessage(9, "trace line", null, "pos")
        logging.logMessage(4, "printer line", null, "printer")

        // With level 2 and "printer" excluded, only the level-3 pos line is expected. The lines at
        // levels 1 and 9, and the level-4 printer line, are all expected to be left out.
        logging.uploadLogFile("bill-js-2", 2, JavaOnlyArray.of("printer"), {})

        val rows = uploadOf("bill-js-2")
        // Counts the rows holding a message that ends in "line" followed by a closing quote, which
        // matches all four logged messages. The row list is the failure message.
        assertEquals(rows.toString(), 1, rows.count { it.contains("line\"") })
        assertTrue(rows.single { it.contains("line\"") }.contains("warning line"))
    }

    @Test
    fun aBillWithoutLogLinesIsNotUploaded() {
        var uploaded: Any? = null
        // The bill never got a log line, so the callback must receive false and the server must
        // record nothing for it.
        logging.uploadLogFile("bill-never-used", 0, JavaOnlyArray(), { args -> uploaded = args[0] })

        assertEquals(false, uploaded)
        assertFalse(server.store().logUploads().any { it.query["sourceUUID"] == "bill-never-used" })
    }

    @Test
    fun uploadLogsInRangeUploadsTheBillsLoggedInItAndNothingForAMalformedDate() {
        logging.setClientBillIdentifier("bill-js-3")
        logging.logMessage(3, "ranged line", null, "pos")
        // A start that is not an ISO timestamp must upload nothing. The count of exactly 1 below
        // confirms this call added no upload.
        logging.uploadLogsInRange("yesterday", "2026-12-17T08:00:00.000Z", 0)
        // Formats UTC timestamps with milliseconds and a literal Z, the same shape as the valid
        // end string above.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        // A window from one hour before now to one hour after covers the line just logged, so
        // bill-js-3 is uploaded from this call.
        logging.uploadLogsInRange(iso.format(Date(now - 3_600_000)), iso.format(Date(now + 3_600_000)), 0)

        assertTrue(uploadOf("bill-js-3").any { it.contains("ranged line") })
        assertEquals(1, server.store().logUploads().count { it.query["sourceUUID"] == "bill-js-3" })
    }
}
