package com.melvavik.ono.android.logging

import android.app.Application
import android.os.Looper
import com.melvavik.ono.android.logging.data.DbAdapter
import com.melvavik.ono.android.logging.logger.AndroidLogger
import com.melvavik.ono.common.logging.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * The logger's storage rules: rows are kept only once a bill is set, and reading them back for an
 * upload ignores null entries among the excluded components (level and component filtering are
 * checked through YCLogging in LoggingTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.melvavik.ono.common"])
class AndroidLoggerFilterTest {

    private lateinit var logger: AndroidLogger

    @Before
    fun setUp() {
        // The logger writes rows from AsyncTasks; run them at once.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        logger = AndroidLogger(RuntimeEnvironment.getApplication())
        logger.clearAll()
    }

    private fun log(level: LogLevel, message: String, component: String) {
        logger.logMessage(level, message, mapOf("tag" to "Test"), component)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun stored(bill: String, minLevel: LogLevel, exclude: Array<String?>?) =
        DbAdapter.instance.getLogMessages(bill, minLevel.value, exclude, null, 0)
            .filter { it.component != "onoSDK" }
            .map { it.message }

    @Test
    fun nothingIsStoredBeforeABillIsSet() {
        log(LogLevel.ERROR, "before any bill", "reader")
        logger.setClientBillIdentifier("bill-1")
        log(LogLevel.ERROR, "after the bill", "reader")

        assertEquals(listOf("after the bill"), stored("bill-1", LogLevel.TRACE, null))
    }

    @Test
    fun excludedComponentsAreLeftOutAndNullEntriesIgnored() {
        logger.setClientBillIdentifier("bill-3")
        log(LogLevel.INFO, "from the reader", "reader")
        log(LogLevel.INFO, "from the update", "update")
        log(LogLevel.INFO, "from rki", "RKI")

        assertEquals(listOf("from the update"), stored("bill-3", LogLevel.TRACE, arrayOf("reader", null, "RKI")))
    }
}
