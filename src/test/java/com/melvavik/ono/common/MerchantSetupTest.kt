package com.melvavik.ono.common

import android.app.Application
import android.os.Looper
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.ono.OnoStateMachine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Merchant set-up through OnoSDK: the merchant's transaction token is fetched from Core and
 * handed to the payments API service. A plain Application keeps the app's own start (which
 * starts the SDK with the Android services) out of this test, and instrumentedPackages gives it a
 * sandbox of its own, so OnoSDK (one per process) is started here with the harness's services.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.melvavik.ono.common"])
class MerchantSetupTest {

    private val calls get() = OnoSdkTestHarness.calls

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun onoState() = OnoStateMachine.getCurrentState(OnoSDK.store())

    @Before
    fun startSdk() {
        OnoSdkTestHarness.start()
        idle()
        calls.clear()
    }

    @Test
    fun merchantSetUpFetchesItsTransactionTokenAndMakesThePaymentsServiceReady() {
        OnoSdkTestHarness.coreTransactionTokens["merchant-1"] = "token-1"

        OnoSDK.setCoreAuthenticationToken(SensitiveString("core-user-token"))
        idle()
        OnoSDK.setOnoMerchantDetails("merchant-1")
        idle()

        assertTrue(calls.contains("core.authenticationUpdated"))
        assertTrue(calls.contains("ono.merchantIdentityUpdated"))
        assertEquals(1, calls.count { it == "core.fetchOnoAuthenticationToken(merchant-1)" })
        assertTrue(calls.indexOf("ono.merchantSecretUpdated") > calls.indexOf("core.fetchOnoAuthenticationToken(merchant-1)"))
        assertEquals("merchant-1", onoState().merchantId)
        assertEquals("token-1", onoState().merchantToken?.value)
    }

    @Test
    fun aMerchantCoreHasNoTokenForIsRetriedThreeTimesThenLeftWithoutToken() {
        OnoSDK.setCoreAuthenticationToken(SensitiveString("core-user-token-2"))
        idle()
        OnoSDK.setOnoMerchantDetails("merchant-without-token")
        idle()

        assertEquals(4, calls.count { it == "core.fetchOnoAuthenticationToken(merchant-without-token)" })
        assertTrue(calls.none { it == "ono.merchantSecretUpdated" })
        assertEquals("merchant-without-token", onoState().merchantId)
        assertNull(onoState().merchantToken)
    }
}
