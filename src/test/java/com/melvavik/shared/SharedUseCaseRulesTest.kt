/*
 * Tests how the shared use cases, each taken from Koin through koinGet, report failure: a wrong
 * password, a refused app secret, an address where nothing listens, an HTML error page, and
 * transactions the server does not know. The companion starts one server for the whole class and
 * stops it after the last test. freshCore runs before and after every test, and stopKoin runs
 * after it. The two network tests point API_BASE_URL_PROPERTY elsewhere and always restore it to
 * server.baseUrl() in finally, so later tests reach the shared server again.
 */
package com.melvavik.shared

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.modules.ono.OnoStateMachine
import com.melvavik.shared.SharedLayerTestSupport.await
import com.melvavik.shared.SharedLayerTestSupport.koinGet
import com.melvavik.shared.SharedLayerTestSupport.logIn
import com.melvavik.shared.SharedLayerTestSupport.waitFor
import com.melvavik.shared.data.api.receipt.SendReceiptRequest
import com.melvavik.shared.data.extensions.API_BASE_URL_PROPERTY
import com.melvavik.shared.data.params.AllocateParams
import com.melvavik.shared.data.result.StatusResult
import com.melvavik.shared.data.result.failed
import com.melvavik.shared.data.result.succeeded
import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.core.AuthenticateOnoSDKUseCase
import com.melvavik.shared.domain.core.SaveAppSecretUseCase
import com.melvavik.shared.domain.reader.AutoAllocateReaderUseCase
import com.melvavik.shared.domain.reader.GetAllocatedReadersUseCase
import com.melvavik.shared.domain.transaction.FetchHtmlReceiptUseCase
import com.melvavik.shared.domain.transaction.LookupLastTransactionUseCase
import com.melvavik.shared.domain.transaction.SendReceiptUseCase
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import stubs.server.ApiStandIn

/**
 * The rules the use cases rest on: an error answer from the server becomes a failed DataResult
 * with the server's code and message, and requests carry the stored credentials.
 */
@RunWith(RobolectricTestRunner::class)
class SharedUseCaseRulesTest {

    companion object {
        /**
         * Shared by every test in the class; tests read its store() and baseUrl().
         */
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
     * A getter rather than a stored value, so each read resolves PreferenceStorage from the Koin
     * context current at that moment.
     */
    private val prefs get() = koinGet<PreferenceStorage>()

    @Test
    fun aWrongPasswordIsRejectedAndTheStoredLoginKept() {
        // The first login must succeed; data!! throws and fails the test here if it did not.
        val first = logIn("hal@shop.example", "right-pw").data!!

        // Same email, wrong password: only the password differs from the first call.
        val second = logIn("hal@shop.example", "wrong-pw")

        assertTrue(second.failed)
        assertNull(second.data)
        // The failure keeps both the HTTP status and the server's message text.
        assertEquals(StatusResult.ServerError(401, "Invalid credentials"), second.result)
        // The stored token and merchant id still equal the first login's, so the failed login
        // overwrote neither.
        assertEquals(first.apiToken, prefs.apiToken)
        assertEquals(first.onoMerchantId, prefs.onoMerchantId)
    }

    @Test
    fun requestsCarryTheStoredSecretWithTheTokenOrTheTokenAlone() {
        logIn("ivy@shop.example", "pw")
        // The result is not checked here; the readers list below shows the allocation took.
        koinGet<AutoAllocateReaderUseCase>().executeNow(AllocateParams("NEO-77", "device-2", "DATECS"))
        val readers = koinGet<GetAllocatedReadersUseCase>()
        // Baseline: with logIn's credentials the list succeeds and holds exactly the one allocated
        // serial.
        assertEquals(listOf("NEO-77"), readers.executeNow(Unit).data!!.map { it.serialNumber })

        // Another integrator's secret with this token is refused.
        koinGet<SaveAppSecretUseCase>().executeNow("someone-elses-secret")
        // The same use case object is called again, and its outcome changes, so the newly saved
        // secret is read on each request.
        val refused = readers.executeNow(Unit)
        assertTrue(refused.failed)
        // The cast throws, and so fails the test, if the result is any StatusResult other than
        // ServerError.
        assertEquals(401, (refused.result as StatusResult.ServerError).code)

        // Without a secret the token alone is sent.
        koinGet<SaveAppSecretUseCase>().executeNow("")
        // Success here shows that an empty saved secret does not bring back the 401 that the other
        // secret got.
        assertTrue(readers.executeNow(Unit).succeeded)
    }

    @Test
    fun aServerThatCannotBeReachedGivesANetworkError() {
        // Nothing has reached the API in this Application's container yet, so its Retrofit is
        // built on first use, from the setting as it is now: a port where nothing listens.
        val closedPort = ServerSocket(0).use { it.localPort }
        // ServerSocket(0) above takes a free port from the OS, and use closes it at once, so a
        // connect to that port is refused.
        System.setProperty(API_BASE_URL_PROPERTY, "http://127.0.0.1:$closedPort")
        // finally restores the URL even when an assertion fails, so the following tests in this
        // JVM do not inherit the closed port.
        try {
            val readers = koinGet<GetAllocatedReadersUseCase>().executeNow(Unit)

            assertTrue(readers.failed)
            // The message is compared word for word, so any change to the network error text
            // breaks this test.
            assertEquals(StatusResult.NetworkError("Please check your internet connection"), readers.result)
        } finally {
            System.setProperty(API_BASE_URL_PROPERTY, server.baseUrl())
        }
    }

    @Test
    fun anErrorPageThatIsNotJsonGivesTheServersStatus() {
        // Port 0 lets the OS pick a free port, and a backlog of 0 asks for the system default.
        val gateway = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The "/" context matches every path, so whatever endpoint the use case calls gets the
        // 502.
        gateway.createContext("/") { exchange ->
            val page = "<html><body>Bad Gateway</body></html>".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html")
            // The declared length is exactly the page size, and closing responseBody through use
            // ends the exchange.
            exchange.sendResponseHeaders(502, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        gateway.start()
        // The port is read from the started server, because the 0 passed to create was only a
        // request for any free port.
        System.setProperty(API_BASE_URL_PROPERTY, "http://127.0.0.1:${gateway.address.port}")
        try {
            val readers = koinGet<GetAllocatedReadersUseCase>().executeNow(Unit)

            assertTrue(readers.failed)
            // The expected message is "Bad Gateway", the standard reason phrase for 502, not the
            // HTML markup that was sent as the body.
            assertEquals(StatusResult.ServerError(502, "Bad Gateway"), readers.result)
        } finally {
            System.setProperty(API_BASE_URL_PROPERTY, server.baseUrl())
            // The URL is restored first; stop(0) then closes the gateway without waiting for open
            // exchanges.
            gateway.stop(0)
        }
    }

    @Test
    fun aReceiptForAnUnknownTransactionFailsWithTheServersAnswer() {
        logIn("jon@shop.example", "pw")
        val send = koinGet<SendReceiptUseCase>()

        // execute returns nothing; the outcome is read from observeResult through await.
        send.execute(SendReceiptRequest("email", "kim@customer.example", "no-such-tx", emptyMap()))
        val sent = await(send.observeResult())

        assertTrue(sent.failed)
        assertEquals(StatusResult.ServerError(404, "No transaction no-such-tx"), sent.result)
        // Even when the call fails, data holds the parsed body: receiptSent is false and the
        // message is the server's.
        assertFalse(sent.data!!.data!!.receiptSent)
        assertEquals("No transaction no-such-tx", sent.data!!.data!!.message)

        val fetch = koinGet<FetchHtmlReceiptUseCase>()
        fetch.execute("no-such-tx")
        val html = await(fetch.observeResult())

        assertTrue(html.failed)
        // The HTML receipt fails with the same 404 and message as sending one.
        assertEquals(StatusResult.ServerError(404, "No transaction no-such-tx"), html.result)
    }

    @Test
    fun aLastTransactionTheServerDoesNotKnowIsNotFound() {
        val auth = logIn("lea@shop.example", "pw").data!!
        // The result is not checked; the waitFor below waits for the token instead.
        koinGet<AuthenticateOnoSDKUseCase>().executeNow(Unit)
        // transactionTokens maps each token to a merchant id, so filterValues then keys gives the
        // tokens issued to this login's merchant, and the wait ends once the core's merchantToken
        // is one of them.
        waitFor { OnoStateMachine.getCurrentState(OnoSDK.store()).merchantToken?.value in server.store().transactionTokens().filterValues { it == auth.onoMerchantId }.keys }
        val useCase = koinGet<LookupLastTransactionUseCase>()

        // "never-charged" was never seeded with seedCharge, so the server holds no charge under
        // it.
        useCase.execute("never-charged")
        val result = await(useCase.observeResult())

        // The result's text is the assertion message, so a failure shows which StatusResult came
        // back.
        assertTrue(result.result.toString(), result.result is StatusResult.LastTransactionNotFound)
        assertTrue(result.failed)
        // A lookup that finds nothing carries no data at all.
        assertNull(result.data)
    }
}
