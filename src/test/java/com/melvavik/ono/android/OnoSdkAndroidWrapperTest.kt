package com.melvavik.ono.android

import android.app.Application
import android.os.Looper
import com.melvavik.ono.android.modules.core.service.CoreApiService
import com.melvavik.ono.android.modules.ono.service.OnoApiService
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.OnoSdkAndroidWrapper
import com.melvavik.ono.common.enums.Environment
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.ono.OnoStateMachine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.ApiStandIn

/**
 * The Android layer's join: initializeSdk builds the Android services and starts the core on
 * them; with the base URLs on the loopback stand-in, merchant set-up fetches the transaction
 * token over HTTP and the payments service holds it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnoSdkAndroidWrapperTest {

    @Test
    fun initializeSdkStartsTheCoreOnTheAndroidServicesAndMerchantSetUpFetchesItsToken() {
        AndroidKeyStoreStandIn.install()
        val server = ApiStandIn.start(0)
        try {
            OnoSdkAndroidWrapper.initializeSdk(RuntimeEnvironment.getApplication(), Environment.PRODUCTION, false)
            shadowOf(Looper.getMainLooper()).idle()

            assertTrue(OnoSDK.isInitialized())
            assertTrue(OnoSDK.onoApiService() is OnoApiService)
            assertTrue(OnoSDK.coreApiService() is CoreApiService)

            OnoSDK.setCoreBaseURL(server.baseUrl())
            OnoSDK.setOnoBaseUrl(server.baseUrl())
            OnoSDK.setCoreAuthenticationToken(SensitiveString("user-token-1"))
            OnoSDK.setOnoMerchantDetails("merchant-1")

            val end = System.currentTimeMillis() + 10_000
            while (OnoStateMachine.getCurrentState(OnoSDK.store()).merchantToken == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }

            val issued = server.store().transactionTokens().keys
            assertEquals(1, issued.size)
            assertEquals(issued.single(), OnoStateMachine.getCurrentState(OnoSDK.store()).merchantToken?.value)
        } finally {
            server.stop()
        }
    }
}
