/*
 * Drives the real payments API service over HTTP against a loopback server that each test starts
 * afresh. The server answers from `answers`, keyed by request path, and logs every request it
 * receives into `requests`. The service reports through its dispatch lambda into `dispatched`, and
 * tests poll that list with awaitAction because the answers arrive asynchronously. Set-up must
 * start the harness, start the server, and then hand the service its base URL, merchant id and
 * secret before any call is made. Delayed work, such as lookup timeouts and void back-offs, runs
 * only when a test advances the main looper's clock.
 */
package com.melvavik.ono.android.modules.ono.service

import android.app.Application
import android.os.Looper
import com.melvavik.ono.common.OnoSdkTestHarness
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.transaction.TransactionCommands
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.enums.TransactionType
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.store.Action
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections

/**
 * The payments API service's retry and void paths, over real HTTP to a loopback server that
 * answers what each test sets and records what it was sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.melvavik.ono.common"])
class OnoApiServiceRetryVoidTest {

    /**
     * Written by the service's dispatch lambda while the test thread polls it, so it is a
     * synchronized list. filterIsInstance iterates, so awaitAction holds the list's lock while it
     * does that.
     */
    private val dispatched = Collections.synchronizedList(mutableListOf<Action>())
    /**
     * Filled on the server's handler thread, one entry per request, shaped like "GET
     * /v2/charges/by/clientTransactionId/client-1?receiptData=true merchant=merchant-1".
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Keyed by path only, without the query, so "/v2/charges/by/clientTransactionId/client-1" also
     * answers a request that carries ?receiptData=true. Tests fill it before they call the
     * service.
     */
    private val answers = mutableMapOf<String, Pair<Int, String>>()
    private lateinit var server: HttpServer
    private lateinit var service: OnoApiService

    @Before
    fun setUp() {
        OnoSdkTestHarness.start()
        // Port 0 lets the system pick a free port; the port actually bound is read back when the
        // base URL is built.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A single context at "/" catches every path, so any request is both recorded and
        // answered.
        server.createContext("/") { exchange ->
            val line = "${exchange.requestMethod} ${exchange.requestURI}"
            requests += line + " merchant=" + exchange.requestHeaders.getFirst("X-MerchantId")
            // A path with no answer gets 404 and an errorMessage body;
            // aFailedRetryReportsTheStatusAndAttempt relies on that fallback.
            val (status, body) = answers[exchange.requestURI.path] ?: (404 to "{\"errorMessage\":\"not found\"}")
            val bytes = body.toByteArray()
            // The length is the byte count, not the character count, and the headers must be sent
            // before the body is written.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        service = OnoApiService { dispatched += it }
        service.baseURLUpdated("http://127.0.0.1:${server.address.port}/")
        service.merchantIdentityUpdated("merchant-1")
        service.merchantSecretUpdated(SensitiveString("token-1"))
    }

    /**
     * Stops without waiting for exchanges still in progress.
     */
    @After
    fun tearDown() = server.stop(0)

    /**
     * Checks every 20 ms for up to 10 s for the first dispatched action of type T; reified is what
     * makes filterIsInstance<T> possible. Because it always returns the first match, a test that
     * expects a second action of the same type must clear `dispatched` first.
     */
    private inline fun <reified T : Action> awaitAction(): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            synchronized(dispatched) { dispatched.filterIsInstance<T>().firstOrNull() }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no ${T::class.simpleName} in $dispatched")
    }

    /**
     * A null switchId selects the void path that goes by client id.
     */
    private fun transaction(switchId: String?) = Transaction(
        amountInCents = 1000,
        state = TransactionState.APPROVED,
        transactionType = TransactionType.GOODS,
        clientTransactionId = "client-1",
        currency = OnoCurrency.ZAR,
        initiatedBy = TransactionInitiator("test", "uuid-1"),
        switchTransactionId = switchId
    )

    @Test
    fun retryFindsTheChargeByClientIdAndReportsItWithTheAttempt() {
        answers["/v2/charges/by/clientTransactionId/client-1"] =
            200 to "{\"transactionId\":\"switch-1\",\"chargeResult\":\"approved\",\"clientTransactionId\":\"client-1\"}"

        // The arguments are the client id, attempt 2, request id 7, includeReceiptInfo true and a
        // 30 s timeout.
        service.retryTransactionAuthorization("client-1", 2, 7, true, 30)

        val response = awaitAction<OnoActions.AuthorizationResponse>()
        assertEquals(2, response.attempt)
        assertEquals(200, response.httpStatusCode)
        assertTrue(response.receiptInfo)
        assertEquals("switch-1", response.onoTransactionResult.switchTransactionId)
        // single() also checks that exactly one request was made.
        assertTrue(requests.single().startsWith("GET /v2/charges/by/clientTransactionId/client-1?receiptData=true merchant=merchant-1"))
    }

    @Test
    fun aFailedRetryReportsTheStatusAndAttempt() {
        // No answer is set, so the lookup gets the server's 404.
        service.retryTransactionAuthorization("client-1", 3, 8, false, 30)

        val failed = awaitAction<OnoActions.GetLastResponseByClientIdFailed>()
        assertEquals("client-1", failed.clientTransactionId)
        assertEquals(404, failed.httpStatusCode)
        assertEquals(3, failed.attempt)
    }

    @Test
    fun aRetryThatOutlivesItsTimeoutReportsTheTimeout() {
        service.retryTransactionAuthorization("client-1", 1, 9, true, 30)
        awaitAction<OnoActions.GetLastResponseByClientIdFailed>()

        // Advances the looper by the same 30 s that was passed as timeoutSeconds; the timeout
        // action carries the client id, includeReceiptInfo true and attempt 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))

        assertEquals(
            OnoActions.ScheduledLookupTimeoutReached("client-1", true, 1),
            awaitAction<OnoActions.ScheduledLookupTimeoutReached>()
        )
    }

    @Test
    fun aVoidUsesTheSwitchIdWhenKnownAndTheClientIdOtherwise() {
        answers["/v2/charges/switch-9/void"] = 200 to "{}"
        answers["/v2/charges/by/clientTransactionId/client-1/void"] = 200 to "{}"

        service.silentVoidTransaction(transaction("switch-9"), 1)
        val bySwitch = awaitAction<OnoActions.BackgroundVoidResult>()
        // Cleared so that the next awaitAction cannot return the first void's result again.
        dispatched.clear()
        service.silentVoidTransaction(transaction(null), 2)
        val byClient = awaitAction<OnoActions.BackgroundVoidResult>()

        assertEquals(200, bySwitch.httpStatusCode)
        assertEquals(1, bySwitch.attempt)
        assertEquals(2, byClient.attempt)
        // The requests are in call order, because the first void is awaited before the second one
        // starts.
        assertTrue(requests[0].startsWith("POST /v2/charges/switch-9/void"))
        assertTrue(requests[1].startsWith("POST /v2/charges/by/clientTransactionId/client-1/void"))
    }

    @Test
    fun aFailedVoidCarriesTheErrorForTheRetryDecision() {
        // A 503 answer makes the void fail, so the result carries its error details.
        answers["/v2/charges/by/clientTransactionId/client-1/void"] = 503 to "{\"errorMessage\":\"busy\"}"

        service.silentVoidTransactionByClientId("client-1", OnoRejectByClientIdBody(transaction(null)), 4)

        val result = awaitAction<OnoActions.BackgroundVoidByClientIdResult>()
        assertEquals(503, result.httpStatusCode)
        assertEquals(4, result.attempt)
        assertNotNull(result.errorDetails)
    }

    @Test
    fun delayedVoidsWaitTheirBackOffThenVoidWithTheNextAttempt() {
        val body = OnoRejectByClientIdBody(transaction(null))
        val voided = transaction("switch-9")

        service.delaySilentVoidByClientIDCall("client-1", body, 2)
        service.delaySilentVoidCall(voided, 2)
        // With attempt 2 both delayed voids wait 4000 ms: nothing is dispatched at 3999 ms, and
        // the next millisecond dispatches both in call order, each carrying attempt 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_999))
        assertTrue(dispatched.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))

        assertEquals(OnoActions.BackgroundVoidByClientId("client-1", body, 3), dispatched[0])
        assertEquals(TransactionCommands.BackgroundVoidTransaction(voided, 3), dispatched[1])
    }
}
