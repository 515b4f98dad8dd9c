package com.melvavik.ono.android

import android.app.Application
import android.os.Looper
import android.provider.Settings
import com.melvavik.ono.android.logging.data.DbAdapter
import com.melvavik.ono.android.logging.logger.AndroidLogger
import com.melvavik.ono.android.modules.core.service.CoreApiService
import com.melvavik.ono.android.modules.ono.service.OnoApiService
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.OnoSdkAndroidWrapper
import com.melvavik.ono.common.enums.Environment
import com.melvavik.ono.common.logging.LogLevel
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.ono.OnoStateMachine
import com.melvavik.shared.SharedLayerTestSupport.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPausedAsyncTask
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.ApiStandIn

/**
 * The Android layer's join: initializeSdk builds the Android services and starts the core on
 * them. With the base URLs on the loopback stand-in, the services talk to it over HTTP.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnoSdkAndroidWrapperTest {

    private lateinit var server: ApiStandIn

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // The logger stores rows from AsyncTasks; run them at once.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // A device always has an Android ID; Robolectric's settings start without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708")
        server = ApiStandIn.start(0)
        // One SDK per sandbox: the first test starts it, later ones find it started.
        OnoSdkAndroidWrapper.initializeSdk(RuntimeEnvironment.getApplication(), Environment.PRODUCTION, false)
        OnoSDK.setCoreBaseURL(server.baseUrl())
        OnoSDK.setOnoBaseUrl(server.baseUrl())
        OnoSDK.setCoreAuthenticationToken(SensitiveString("user-token-1"))
        // Runs whatever initialization and the setters posted to the main looper before a test
        // begins.
        idle()
    }

    @After
    fun tearDown() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun initializeSdkStartsTheCoreOnTheAndroidServicesAndMerchantSetUpFetchesItsToken() {
        assertTrue(OnoSDK.isInitialized())
        assertTrue(OnoSDK.onoApiService() is OnoApiService)
        assertTrue(OnoSDK.coreApiService() is CoreApiService)
        assertTrue(Logger.sharedLogger is AndroidLogger)

        OnoSDK.setOnoMerchantDetails("merchant-1")
        waitFor { OnoStateMachine.getCurrentState(OnoSDK.store()).merchantToken != null }

        val issued = server.store().transactionTokens().keys
        assertEquals(1, issued.size)
        assertEquals(issued.single(), OnoStateMachine.getCurrentState(OnoSDK.store()).merchantToken?.value)
    }

    @Test
    fun theLogUploadSendsTheStoredRowsOfTheBillAndThenDropsThem() {
        Logger.setClientBillIdentifier("bill-upload-1")
        Logger.i("UploadTest", "first stored line")
        Logger.e("UploadTest", "second stored line")
        // Lets anything the logger posted to the main looper run, so both rows are stored before
        // the upload reads them.
        idle()

        Logger.uploadCurrentBillIdLog(LogLevel.INFO)
        // The upload is asynchronous, and it is told apart from others by its sourceUUID query
        // value.
        waitFor { server.store().logUploads().any { it.query["sourceUUID"] == "bill-upload-1" } }

        val upload = server.store().logUploads().single { it.query["sourceUUID"] == "bill-upload-1" }
        assertTrue(upload.rows.toString(), upload.rows.any { it.contains("first stored line") })
        assertTrue(upload.rows.any { it.contains("second stored line") })
        // Rows are dropped only after the upload, so poll until the query for this bill finds
        // none.
        waitFor { DbAdapter.instance.getLogMessages("bill-upload-1", LogLevel.TRACE.value, null, null, 1).isEmpty() }
        assertEquals(0, DbAdapter.instance.getLogMessages("bill-upload-1", LogLevel.TRACE.value, null, null, 1).size)
    }
}
