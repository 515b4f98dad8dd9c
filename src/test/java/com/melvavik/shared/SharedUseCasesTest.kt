/*
 * Tests the success paths of the same use cases against the shared server: login, Ono core
 * authentication, reader allocation and listing, sending and fetching receipts, and
 * last-transaction lookup. The lifecycle matches SharedUseCaseRulesTest: one server per class,
 * freshCore before and after each test, and stopKoin after. Each test logs in under its own email,
 * then checks both the use case result and what the server's store recorded. The receipt and
 * lookup tests first put a charge on the server with seedCharge, using the login's token and
 * merchant id and a client transaction id, and later refer to it by that id.
 */
package com.melvavik.shared

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.modules.ono.OnoStateMachine
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.shared.SharedLayerTestSupport.await
import com.melvavik.shared.SharedLayerTestSupport.koinGet
import com.melvavik.shared.SharedLayerTestSupport.logIn
import com.melvavik.shared.SharedLayerTestSupport.seedCharge
import com.melvavik.shared.SharedLayerTestSupport.waitFor
import com.melvavik.shared.data.api.reader.Reader
import com.melvavik.shared.data.api.receipt.SendReceiptRequest
import com.melvavik.shared.data.params.AllocateParams
import com.melvavik.shared.data.result.StatusResult
import com.melvavik.shared.data.result.succeeded
import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.core.AuthenticateOnoSDKUseCase
import com.melvavik.shared.domain.reader.AutoAllocateReaderUseCase
import com.melvavik.shared.domain.reader.GetAllocatedReadersUseCase
import com.melvavik.shared.domain.transaction.FetchHtmlReceiptUseCase
import com.melvavik.shared.domain.transaction.LookupLastTransactionUseCase
import com.melvavik.shared.domain.transaction.SendReceiptUseCase
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import stubs.server.ApiStandIn

/**
 * The use cases the payment UI calls, taken from Koin as YocoSDK.initialise (run by the app's
 * Application) wires it, against the API stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SharedUseCasesTest {

    companion object {
        private lateinit var server: ApiStandIn

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = SharedLayerTestSupport.startServer()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = SharedLayerTestSupport.stopServer(server)
    }

    @Before
    fun setUp() = SharedLayerTestSupport.freshCore()

    @After
    fun leaveAFreshStart() {
        SharedLayerTestSupport.freshCore()
        stopKoin()
    }

    /**
     * A getter, so each access resolves from the current Koin context.
     */
    private val prefs get() = koinGet<PreferenceStorage>()

    @Test
    fun logInWithEmailUsesTheStoredAppSecretAndStoresTheCredentials() {
        // The secret is passed in; the test expects it to end up in prefs.secret.
        val result = logIn("ann@shop.example", "pw-1", secret = "app-secret-1")

        assertTrue(result.succeeded)
        val auth = result.data!!
        assertEquals("app-secret-1", prefs.secret)
        assertEquals(auth.apiToken, prefs.apiToken)
        assertEquals(auth.onoMerchantId, prefs.onoMerchantId)
        // The equalities above would also pass if both sides were empty; this check rules that
        // out.
        assertTrue(prefs.apiToken.isNotBlank() && prefs.onoMerchantId.isNotBlank())
        assertEquals(auth.integratorName, prefs.integratorName)
        // Exchanges are recorded as "METHOD path -> status" strings, and at least one must be a
        // successful login POST.
        assertTrue(server.store().exchanges().any { it.toString() == "POST /api/integration/v1/user/login -> 200" })
    }

    @Test
    fun authenticatingTheCoreGetsItATransactionTokenForTheMerchant() {
        // !! fails the test at once if the login gave no data or no merchant id.
        val merchant = logIn("bea@shop.example", "pw-2").data!!.onoMerchantId!!

        assertTrue(koinGet<AuthenticateOnoSDKUseCase>().executeNow(Unit).succeeded)

        // A lambda, so each call re-reads the store and sees tokens issued since the last call.
        val issued = { server.store().transactionTokens().filterValues { it == merchant }.keys }
        // The token is awaited by polling, not checked straight after executeNow.
        waitFor { OnoStateMachine.getCurrentState(OnoSDK.store()).merchantToken?.value in issued() }
        // The core's merchant id is the one the login returned.
        assertEquals(merchant, OnoStateMachine.getCurrentState(OnoSDK.store()).merchantId)
        assertTrue(OnoStateMachine.getCurrentState(OnoSDK.store()).merchantToken?.value in issued())
    }

    @Test
    fun allocatedReadersAreTheOnesAllocatedToTheMerchant() {
        logIn("cat@shop.example", "pw-3")
        // Arguments are serial, device and manufacturer name; data is true when the allocation
        // succeeded.
        assertEquals(true, koinGet<AutoAllocateReaderUseCase>().executeNow(AllocateParams("010-1234567", "device-1", "MIURA")).data)

        val readers = koinGet<GetAllocatedReadersUseCase>().executeNow(Unit)

        assertTrue(readers.succeeded)
        // Worked example: serial "010-1234567" allocated as "MIURA" comes back as a Reader with
        // Manufacturer.MIURA and TerminalModel.M010.
        assertEquals(listOf(Reader(Manufacturer.MIURA, TerminalModel.M010, "010-1234567")), readers.data)
    }

    @Test
    fun sendReceiptSendsItForTheTransaction() {
        val auth = logIn("dan@shop.example", "pw-4").data!!
        // The charge is seeded under "client-tx-send", the id the receipt request uses below.
        seedCharge(server, auth.apiToken!!, auth.onoMerchantId!!, "client-tx-send")
        val useCase = koinGet<SendReceiptUseCase>()

        // Channel "email", destination, transaction id, and an extra map carrying amount 1000.
        useCase.execute(SendReceiptRequest("email", "eve@customer.example", "client-tx-send", mapOf("amount" to 1000)))
        val result = await(useCase.observeResult())

        assertTrue(result.succeeded)
        assertEquals(true, result.data!!.data!!.receiptSent)
        assertEquals("Receipt sent", result.data!!.data!!.message)
        // single() fails if the server recorded no receipt or more than one; entries are read as
        // JSON objects.
        val sent = server.store().charge("client-tx-send").receiptsSent.single()
        assertEquals("eve@customer.example", sent.get("destination").asString)
    }

    @Test
    fun fetchHtmlReceiptReturnsTheTransactionsReceipt() {
        val auth = logIn("fay@shop.example", "pw-5").data!!
        seedCharge(server, auth.apiToken!!, auth.onoMerchantId!!, "client-tx-html")
        val useCase = koinGet<FetchHtmlReceiptUseCase>()

        useCase.execute("client-tx-html")
        val result = await(useCase.observeResult())

        assertTrue(result.succeeded)
        // receipt!! fails the test if the response held no HTML.
        val html = result.data!!.data.receipt!!
        // The whole HTML is the assertion message, so a failure shows what was received.
        assertTrue(html, html.contains("client-tx-html") && html.contains("Sale"))
        // The service asks for the printable receipt.
        assertTrue(html.contains("Merchant and customer copy"))
    }

    @Test
    fun lastTransactionLookupFindsTheMerchantsCharge() {
        val auth = logIn("gus@shop.example", "pw-6").data!!
        seedCharge(server, auth.apiToken!!, auth.onoMerchantId!!, "client-tx-last")
        koinGet<AuthenticateOnoSDKUseCase>().executeNow(Unit)
        // Waits until the core holds a token the server issued to this merchant before the lookup.
        waitFor { OnoStateMachine.getCurrentState(OnoSDK.store()).merchantToken?.value in server.store().transactionTokens().filterValues { it == auth.onoMerchantId }.keys }
        val useCase = koinGet<LookupLastTransactionUseCase>()

        useCase.execute("client-tx-last")
        val result = await(useCase.observeResult())

        // The message includes errorDetails, which helps when the lookup reports something other
        // than completed.
        assertTrue("${result.result} ${result.data?.errorDetails}", result.result is StatusResult.LastTransactionCompleted)
        // The found transaction carries the same client id that seedCharge used.
        assertEquals("client-tx-last", result.data!!.clientTransactionId)
    }
}
