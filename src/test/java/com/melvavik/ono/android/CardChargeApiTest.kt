/*
 * Drives a card charge end to end through OnoSDK against a local HTTP server whose store the
 * assertions read. setUp initialises the SDK, points both base URLs at the server, gives each test
 * its own user token, sets the merchant from that user's session and waits until the server has
 * issued the merchant's token; tearDown clears the merchant and stops the server. chargeAndConfirm
 * authorises and then finalises with CONFIRM, waiting between steps on the server's record and on
 * the actions the SDK store logs, which the tests also check.
 */
package com.melvavik.ono.android

import android.app.Application
import android.os.Looper
import android.provider.Settings
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.OnoSdkAndroidWrapper
import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.enums.Environment
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.ono.OnoModuleUtils
import com.melvavik.ono.common.modules.ono.OnoStateMachine
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.ChargeResult
import com.melvavik.ono.common.modules.transaction.enums.FinalizeState
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.enums.TransactionType
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Http
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.shared.SharedLayerTestSupport.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.ApiStandIn
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * A card charge through the Android services initializeSdk builds, against the API stand-in:
 * the core API issues the merchant's transaction token, the payments API authorises the chip
 * card's TLV, the charge is confirmed, and a lookup by client transaction id finds it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CardChargeApiTest {

    // A chip read: PAN 4761739001010010, expiry 2712, cardholder TEST/CARD, Visa AID, ARQC, TVR,
    // CVM result 1F0302 (no CVM), amount.
    private val authorizationTlv = "5A0847617390010100105F24032712315F2009544553542F434152444F07A0000000031010" +
            "9F120B56495341204352454449549F26081A2B3C4D5E6F70819F270180950500000080009F34031F03029F0206000000001000"
    // The card's second GENERATE AC (TC) after the issuer's answer.
    private val finalizationTlv = "9F26088899AABBCCDDEEFF9F2701408A023030"

    /**
     * Started afresh in each setUp and stopped in tearDown.
     */
    private lateinit var server: ApiStandIn

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // An AsyncTask's work runs at once on the calling thread; what it posts to the main looper
        // still waits for idle().
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708")
        // Started with port 0; the URLs below come from baseUrl() rather than a fixed address.
        server = ApiStandIn.start(0)
        OnoSdkAndroidWrapper.initializeSdk(RuntimeEnvironment.getApplication(), Environment.PRODUCTION, false)
        // Set after initializeSdk, so both the core and the payments requests go to the one
        // server.
        OnoSDK.setCoreBaseURL(server.baseUrl())
        OnoSDK.setOnoBaseUrl(server.baseUrl())
        // A user of its own per test, so no token cached by an earlier test is reused.
        val userToken = "user-" + UUID.randomUUID()
        OnoSDK.setCoreAuthenticationToken(SensitiveString(userToken))
        // Runs the work posted to the main looper so far, before the merchant is set.
        idle()
        // Merchant set-up as the app does it: the user's session names the merchant, and the core
        // API issues that merchant's transaction token to the payments service.
        OnoSDK.setOnoMerchantDetails(sessionMerchantId(userToken))
        // merchantToken() reads the SDK's state, so this waits until the SDK holds the token and
        // the server has recorded it under that value.
        waitFor { server.store().transactionTokens().containsKey(merchantToken()) }
        // Checks the condition again, so set-up fails here if it still does not hold when waitFor
        // returns.
        assertTrue(server.store().transactionTokens().containsKey(merchantToken()))
    }

    @After
    fun tearDown() {
        // The SDK outlives the test in this sandbox: leave it without this test's merchant.
        OnoSDK.clearOnoMerchantDetails()
        // Lets the clearing run on the main looper before the server goes away.
        idle()
        server.stop()
    }

    private fun sessionMerchantId(userToken: String): String {
        // trimEnd('/') gives exactly one slash before the path, whether or not the base URL ends
        // in one.
        val connection = URL(server.baseUrl().trimEnd('/') + "/api/client/v1/user/session").openConnection() as HttpURLConnection
        connection.setRequestProperty("X-Auth-Token", userToken)
        // inputStream throws on an error status; use closes the reader after parsing.
        val session = connection.inputStream.reader().use { JsonParser.parseReader(it) }.asJsonObject
        // Needs a data object holding onoMerchantId; if either is missing, this throws rather than
        // returning.
        return session.getAsJsonObject("data").get("onoMerchantId").asString
    }

    /**
     * Null until the SDK's state holds a merchant token.
     */
    private fun merchantToken() = OnoStateMachine.getCurrentState(OnoSDK.store()).merchantToken?.value

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The actions the payments service dispatched, as the store logs them on arrival. */
    private fun dispatchedByOnoApiService() =
            ShadowLog.getLogsForTag("OnoSDK> Store>").map { it.msg }.filter { it.endsWith("<OnoApiService") }

    /** Authorises a chip charge and confirms it, as the core's commands drive the payments service. */
    private fun chargeAndConfirm(clientTransactionId: String): String {
        // !! fails with NullPointerException if set-up left no merchant id in the state.
        val merchantId = OnoStateMachine.getCurrentState(OnoSDK.store()).merchantId!!
        // The 1000 cents here is the amount the first test expects on the server's charge.
        val transaction = Transaction(
            amountInCents = 1000,
            state = TransactionState.AUTHORIZING,
            transactionType = TransactionType.GOODS,
            clientTransactionId = clientTransactionId,
            currency = OnoCurrency.ZAR,
            initiatedBy = TransactionInitiator("test", "uuid-1"),
            type = PresentationMode.CHIP,
            authorizationTLV = SensitiveString(authorizationTlv),
            maskedPan = SensitiveString("476173******0010")
        )
        // The serial number is what the first test finds as the charge's terminalSerialNumber.
        val terminal = Terminal("00:11:22:33:44:55", "SN-00012345", Manufacturer.DSPREAD, TerminalModel.QPOS_MINI)
        val body = OnoChargeTransactionBody.bodyFromTerminalAndTransaction(merchantId, terminal, transaction).body!!
        val service = OnoSDK.onoApiService()

        service.authorizeTransaction(body, OnoModuleUtils.getBinFromMaskedPan(transaction.maskedPan?.value), 1, true)
        // Waits for both sides, the server's record approved and the store's log of the
        // authorisation response, so transactionId below is set.
        waitFor { server.store().charge(clientTransactionId)?.chargeResult == "approved" && dispatchedByOnoApiService().any { "AuthorizationResponse" in it } }
        // The server's transaction id, passed to finalisation and expected inside the logged
        // actions.
        val switchId = server.store().charge(clientTransactionId)!!.transactionId

        service.finalizeTransaction(
            switchId, TransactionState.APPROVED, FinalizeState.CONFIRM,
            OnoFinalizationBody(clientTransactionId, switchId, transaction.sdkTransactionId, SensitiveString(finalizationTlv), 0),
            30, 2
        )
        // Only the response action is awaited here; the callers check the server's updated record.
        waitFor { dispatchedByOnoApiService().any { "FinalizationResponse" in it } }
        return switchId
    }

    @Test
    fun aChipChargeIsAuthorisedAndConfirmed() {
        val switchId = chargeAndConfirm("client-charge-1")

        val charge = server.store().charge("client-charge-1")!!
        // After finalisation the record has moved from "approved" to the confirmed value.
        assertEquals(ChargeResult.CHARGE_APPROVED_CONFIRMED.value, charge.chargeResult)
        assertEquals(1000L, charge.amountInCents)
        // The authorisation TLV reaches the server unchanged under paymentMethodInfo.cardInfo.tlv.
        assertEquals(authorizationTlv, charge.requestBody.getAsJsonObject("paymentMethodInfo").getAsJsonObject("cardInfo").get("tlv").asString)
        assertEquals("SN-00012345", charge.terminalSerialNumber)
        assertEquals(finalizationTlv, charge.finalizationTlv)
        val dispatched = dispatchedByOnoApiService()
        // The whole list of logged actions is the failure message.
        assertTrue(dispatched.toString(), dispatched.any { "AuthorizationResponse($switchId)" in it })
        assertTrue(dispatched.toString(), dispatched.any {
            "FinalizationResponse(" in it && "transactionState=APPROVED" in it && "switchTransactionId=$switchId" in it
        })
        // No logged action mentions Failed or GetLastResponseByClientId.
        assertTrue(dispatched.none { "Failed" in it || "GetLastResponseByClientId" in it })
    }

    @Test
    fun aLookupByClientTransactionIdFindsTheConfirmedCharge() {
        val switchId = chargeAndConfirm("client-lookup-1")
        // AtomicReference lets a callback store its result for the test thread to read.
        val found = AtomicReference<OnoTransactionLookupResult>()
        val error = AtomicReference<ErrorDetails>()

        OnoSDK.lookupTransaction("client-lookup-1", { found.set(it) }, { error.set(it) })
        waitFor { found.get() != null || error.get() != null }

        assertNull(error.get())
        val result = found.get()
        assertNotNull(result)
        // The lookup returns the same switch id the charge was given.
        assertEquals(switchId, result.switchTransactionId)
        assertEquals("client-lookup-1", result.clientTransactionId)
        assertEquals(ChargeResult.CHARGE_APPROVED_CONFIRMED, result.chargeResult)
        assertEquals(1000L, result.amountInCents)
        assertEquals(OnoCurrency.ZAR, result.currency)
    }

    @Test
    fun aLookupOfAnUnknownClientTransactionIdReportsTheNotFound() {
        val found = AtomicReference<OnoTransactionLookupResult>()
        val error = AtomicReference<ErrorDetails>()

        OnoSDK.lookupTransaction("client-never-charged", { found.set(it) }, { error.set(it) })
        waitFor { found.get() != null || error.get() != null }

        assertNull(found.get())
        // The error must be the Http kind; any other ErrorDetails fails the cast with
        // ClassCastException.
        assertEquals(404, (error.get() as Http).statusCode)
    }
}
