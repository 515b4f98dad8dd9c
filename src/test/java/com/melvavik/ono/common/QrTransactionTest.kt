/*
 * Drives QR payments through OnoSDK on Robolectric, with the harness's answer map standing in for
 * the payments API. setUp starts the harness, sets a core token and merchant, clears the recorded
 * calls and answers, and then installs a listener and the charge and poll answers. The listener
 * records the QR and completion events in order and keeps the completed transaction. The answers
 * read the transaction in progress from the store, so their results echo its client id. Each test
 * starts a transaction and idles the main looper so the whole charge, poll and confirm chain runs
 * before the asserts.
 */
package com.melvavik.ono.common

import android.app.Application
import android.os.Looper
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.qr.QRTransactionActions
import com.melvavik.ono.common.modules.qr.QRTransactionListener
import com.melvavik.ono.common.modules.qr.QRTransactionStateMachine
import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * A QR payment through OnoSDK from start to confirmation, with the payments API answered in the
 * test as the Android service answers it (charge, poll, confirm or reject).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.melvavik.ono.common"])
class QrTransactionTest {

    /**
     * Read through a getter on every access, so each use sees the harness's current list.
     */
    private val calls get() = OnoSdkTestHarness.calls
    private val answers get() = OnoSdkTestHarness.onoAnswers
    private val events = mutableListOf<String>()
    private var completed: QRTransaction? = null

    /**
     * Runs the main-looper tasks that fall due in the next five seconds of simulated time, so
     * delayed steps such as polling finish before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    /**
     * The QR transaction held by the store, or null once the state machine has cleared it. The
     * answers use it to echo ids, and the first test checks it is gone.
     */
    private fun qrTransaction() = QRTransactionStateMachine.getCurrentState(OnoSDK.store()).transaction

    /**
     * The switch id is "switch-" plus the client id, so client "qr-1" gives "switch-qr-1", which
     * the first test asserts.
     */
    private fun result(clientId: String, chargeResult: String, qrCode: String? = null) = OnoTransactionResult(
        switchTransactionId = "switch-$clientId",
        clientTransactionId = clientId,
        chargeResult = chargeResult,
        paymentInfo = qrCode?.let {
            // paymentInfo is filled only when a QR code is passed. The code goes in the first
            // masterpass field, and the other fifteen are null.
            OnoTransactionResult.OnoPaymentInfo(
                masterpassInfo = OnoTransactionResult.OnoMasterpassInfo(
                    it, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null
                )
            )
        },
    )

    @Before
    fun setUp() {
        OnoSdkTestHarness.start()
        idle()
        // Registers a transaction token under the merchant id set just below. The second test
        // clears the merchant details so that no token is available.
        OnoSdkTestHarness.coreTransactionTokens["qr-merchant"] = "qr-token"
        OnoSDK.setCoreAuthenticationToken(SensitiveString("core-user-token"))
        OnoSDK.setOnoMerchantDetails("qr-merchant")
        // Lets the merchant setup finish first, so that any calls it records are wiped by the
        // clear that follows.
        idle()
        // Clearing after setup means the assertions see only calls made by the transaction. The
        // answers are cleared so that only the ones installed below apply.
        calls.clear()
        answers.clear()
        // Updates are ignored, so the events list holds only the QR, completion and start-failure
        // events, in the order they came.
        OnoSDK.setQRTransactionListener(object : QRTransactionListener {
            override fun presentQrCode(qrCode: String, transaction: QRTransaction) { events += "presentQrCode($qrCode)" }
            override fun qrTransactionCompleted(transaction: QRTransaction) { completed = transaction; events += "completed(${transaction.state})" }
            override fun qrTransactionStartFailed(error: ErrorDetails) { events += "startFailed" }
            override fun qrTransactionUpdated(transaction: QRTransaction?) {}
        })
        // The charge gives a QR code; the first poll finds the charge approved.
        answers["chargeTransaction"] = { _, dispatch ->
            val clientId = qrTransaction()!!.clientTransactionId
            dispatch(QRTransactionActions.ChargeTransactionResponse(result(clientId, "pending", qrCode = "QR-$clientId"), 200))
        }
        // The poll receives the client id as its first argument and approves on the first poll.
        // Its "QR" code must not raise a second presentQrCode event, as the first test's events
        // show.
        answers["pollChargeStatus"] = { args, dispatch ->
            dispatch(QRTransactionActions.PollTransactionResponse(result(args[0] as String, "approved", qrCode = "QR"), 200))
        }
    }

    @Test
    fun qrPaymentRunsFromChargeToConfirmation() {
        // Confirms with the switch id that the charge response stored on the transaction, which is
        // "switch-qr-1" here.
        answers["confirmTransaction"] = { _, dispatch ->
            dispatch(QRTransactionActions.TransactionConfirmed(200, qrTransaction()!!.switchTransactionId!!))
        }

        // Starts a 2500 ZAR charge with client id "qr-1". Nothing else triggers the calls, so the
        // idle below runs the whole chain.
        OnoSDK.startQRTransaction("qr-1", 2500L, "ZAR", TransactionInitiator("test", null), null)
        idle()

        // Other calls the harness records are filtered out, so only the order of the three payment
        // calls is checked.
        val apiCalls = calls.filter { it in setOf("ono.chargeTransaction", "ono.pollChargeStatus", "ono.confirmTransaction") }
        assertEquals(listOf("ono.chargeTransaction", "ono.pollChargeStatus", "ono.confirmTransaction"), apiCalls)
        // The QR shown is "QR-" plus the client id from the charge answer. It is followed by
        // exactly one approved completion.
        assertEquals(listOf("presentQrCode(QR-qr-1)", "completed(APPROVED)"), events)
        assertEquals("switch-qr-1", completed!!.switchTransactionId)
        // After confirmation the state machine no longer holds a transaction.
        assertEquals(null, qrTransaction())
    }

    @Test
    fun aQrPaymentWithoutMerchantTokenFailsWithoutCharging() {
        // Removes the merchant details so that the token registered in setUp no longer applies.
        OnoSDK.clearOnoMerchantDetails()
        idle()

        OnoSDK.startQRTransaction("qr-2", 2500L, "ZAR", TransactionInitiator("test", null), null)
        idle()

        // Without a token, no charge is made and no QR is shown. The transaction is still reported
        // as completed, but not as approved.
        assertTrue(calls.none { it == "ono.chargeTransaction" })
        assertTrue(events.none { it.startsWith("presentQrCode") })
        assertTrue(completed!!.isCompleted)
        assertTrue(completed!!.state != QRTransactionState.APPROVED)
        // What is logged of the failure is the error itself, not the text the user is shown.
        assertTrue(completed!!.internalDescription()!!.startsWith(completed!!.transactionError!!.errorName))
    }

    @Test
    fun anInvalidAmountIsRefusedBeforeAnyCall() {
        // An amount of zero is refused at start: only the start-failure callback fires, there is
        // no completion event, and no charge call of any kind is made.
        OnoSDK.startQRTransaction("qr-3", 0L, "ZAR", TransactionInitiator("test", null), null)
        idle()

        assertEquals(listOf("startFailed"), events)
        assertTrue(calls.none { it.startsWith("ono.charge") })
    }
}
