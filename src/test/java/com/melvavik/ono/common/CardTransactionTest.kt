/*
 * Runs chip transactions through the SDK core while the test plays the reader. It dispatches the
 * reader's TransactionActions with source "reader" and reads the commands the core would send to
 * the reader from the harness's `commands`. The SDK stays started across tests in the sandbox, so
 * set-up connects the terminal only when none is connected and cancels any transaction an earlier
 * test left open. startUntilApplicationSelection brings a new transaction up to EMV application
 * selection, and each test carries on from there. Answers from the payments API are set in
 * onoAnswers before the transaction starts.
 */
package com.melvavik.ono.common

import android.app.Application
import android.os.Looper
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.TerminalStateMachine
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.TransactionCommands
import com.melvavik.ono.common.modules.transaction.TransactionStateMachine
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionResult
import com.melvavik.ono.common.store.Action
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
 * A chip transaction through the core with the reader's reports dispatched by the test: the
 * reader is given the EMV application chosen in the app and the card's ARPC from the switch.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.melvavik.ono.common"])
class CardTransactionTest {

    /**
     * The serial number is what the tests look for in every command sent to the reader.
     */
    private val terminal = Terminal(address = "00:11", serialNumber = "SN-1", manufacturer = Manufacturer.DSPREAD, model = TerminalModel.QPOS)
    private val commands get() = OnoSdkTestHarness.commands

    /**
     * Runs the main-looper tasks and timers due within one second; the harness's services dispatch
     * their answers there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * Source "reader" makes the action come from the reader's module, as a real reader would
     * report it.
     */
    private fun reader(action: Action) = OnoSDK.store().dispatchAction(action, "reader")
    /**
     * Null while no transaction is open.
     */
    private fun transaction() = TransactionStateMachine.getCurrentState(OnoSDK.store()).transaction

    @Before
    fun setUp() {
        OnoSdkTestHarness.start()
        idle()
        // The token must be set before setOnoMerchantDetails, because the harness's Core fetch
        // looks it up at that moment; without it the merchant is left without a token.
        OnoSdkTestHarness.coreTransactionTokens["card-merchant"] = "card-token"
        // Idling after each call lets the answers the harness dispatched, authentication and then
        // the merchant secret, be handled before the next step.
        OnoSDK.setCoreAuthenticationToken(SensitiveString("core-user-token"))
        OnoSDK.setOnoMerchantDetails("card-merchant")
        idle()
        // The reader is found and connects, as its module reports it.
        if (TerminalStateMachine.getCurrentState(OnoSDK.store()).currentTerminal == null) {
            // The order matters: the terminal becomes available, the app asks to connect, and then
            // the reader reports that it connected.
            reader(TerminalActions.TerminalAvailable(terminal))
            OnoSDK.connectTerminal(terminal.address, terminal.manufacturer)
            reader(TerminalActions.TerminalConnected())
            idle()
        }
        // A transaction an earlier test left open is ended as the reader would end it.
        if (transaction() != null) reader(TransactionActions.TransactionCancelled(Manufacturer.DSPREAD))
        // Cleared after set-up, so each test sees only its own commands and none of the answers an
        // earlier test set.
        commands.clear()
        OnoSdkTestHarness.onoAnswers.clear()
    }

    private fun startUntilApplicationSelection(clientId: String) {
        // The amount is 5000 ZAR, and the client id tells apart the StartTransaction commands of
        // different tests.
        OnoSDK.startTransaction(5000L, clientId, "ZAR", TransactionInitiator("test", null))
        // On failure, the message shows the transaction's error.
        assertEquals(transaction()!!.transactionError.toString(), TransactionState.INITIALIZING, transaction()!!.state)
        val start = commands.filterIsInstance<TransactionCommands.StartTransaction>().single { it.transaction.clientTransactionId == clientId }
        assertEquals(terminal.serialNumber, start.terminal.serialNumber)
        reader(TransactionActions.Initialized())
        reader(TransactionActions.AwaitingCard())
        reader(TransactionActions.CardPresented(PresentationMode.CHIP))
        // The app is offered two applications: index 0 is "CREDIT" and index 1 is "SAVINGS".
        reader(TransactionActions.AwaitingEMVSelection(arrayListOf("CREDIT", "SAVINGS")))
        assertEquals(TransactionState.SELECT_EMV_APP, transaction()!!.state)
    }

    @Test
    fun theApplicationChosenInTheAppGoesToTheReader() {
        startUntilApplicationSelection("card-1")

        // Index 1 picks "SAVINGS", and that index is passed unchanged to the reader's
        // SubmitEMVOption.
        OnoSDK.emvApplicationSelected(1)

        assertEquals(TransactionState.EMV_APP_SELECTED, transaction()!!.state)
        val option = commands.filterIsInstance<TransactionCommands.SubmitEMVOption>().single()
        assertEquals(1, option.emvOption)
        assertEquals(terminal.serialNumber, option.terminal.serialNumber)
    }

    @Test
    fun anApplicationChoiceOutsideSelectionIsNotSentToTheReader() {
        startUntilApplicationSelection("card-2")
        // The first choice moves the transaction out of SELECT_EMV_APP, and clearing the commands
        // leaves only what the second choice produces.
        OnoSDK.emvApplicationSelected(0)
        commands.clear()

        OnoSDK.emvApplicationSelected(1)

        assertTrue(commands.none { it is TransactionCommands.SubmitEMVOption })
        assertEquals(TransactionState.ERROR, transaction()!!.state)
    }

    @Test
    fun aCancelAsksTheReaderToAbortAndItsCancellationEndsTheTransaction() {
        startUntilApplicationSelection("card-4")

        // A cancel only asks the reader to abort; the transaction stays ABORTING until the reader
        // reports TransactionCancelled, which ends it as ABORTED and completes it.
        OnoSDK.cancelTransaction("stopped by the cashier")

        assertEquals(TransactionState.ABORTING, transaction()!!.state)
        assertTrue(commands.filterIsInstance<TransactionCommands.AbortTransaction>().single().alsoCancelTransaction)

        reader(TransactionActions.TransactionCancelled(Manufacturer.DSPREAD))

        assertEquals(TransactionState.ABORTED, transaction()!!.state)
        assertEquals("card-4", commands.filterIsInstance<TransactionCommands.TransactionCompleted>().single().transaction.clientTransactionId)
    }

    @Test
    fun anApprovedChipAuthorizationSendsTheArpcToTheCard() {
        // Called when the core authorizes. It answers through the service's dispatch, which lands
        // on the main looper, so the test idles after the reader's authorization data.
        OnoSdkTestHarness.onoAnswers["authorizeTransaction"] = { _, dispatch ->
            val result = OnoTransactionResult(
                switchTransactionId = "switch-card-3",
                clientTransactionId = "card-3",
                chargeResult = "approved",
                isoResponseCode = "00",
                paymentInfo = OnoTransactionResult.OnoPaymentInfo(
                    cardInfo = OnoTransactionResult.OnoCardInfo(issuerResponseData = SensitiveString("910A0102030405060708")),
                ),
            )
            dispatch(OnoActions.AuthorizationResponse(result, 0, true, 200))
        }
        startUntilApplicationSelection("card-3")
        OnoSDK.emvApplicationSelected(0)

        reader(TransactionActions.TransactionProcessing())
        // The reader reports the card's data as SensitiveStrings, including a masked card number.
        reader(TransactionActions.AuthorizationData(SensitiveString("9F2608AABBCC"), null, SensitiveString("411111******1111")))
        idle()

        assertEquals(transaction()!!.transactionError.toString(), TransactionState.PROCESSING_ARPC, transaction()!!.state)
        val arpc = commands.filterIsInstance<TransactionCommands.SubmitArpc>().single()
        assertEquals(terminal.serialNumber, arpc.terminal.serialNumber)
        // The issuer response data from the switch reaches the reader unchanged as the ARPC.
        assertEquals("910A0102030405060708", arpc.authorizationARPC.value)
    }

    @Test
    fun aSwitchDeclineEndsTheTransactionDeclinedWithTheIssuersReason() {
        // The switch declines with ISO response code "51"; the test checks that the core shows
        // this as "Not sufficient funds".
        OnoSdkTestHarness.onoAnswers["authorizeTransaction"] = { _, dispatch ->
            val result = OnoTransactionResult(
                switchTransactionId = "switch-card-5",
                clientTransactionId = "card-5",
                chargeResult = "declined",
                isoResponseCode = "51",
            )
            dispatch(OnoActions.AuthorizationResponse(result, 0, true, 200))
        }
        startUntilApplicationSelection("card-5")
        OnoSDK.emvApplicationSelected(0)

        reader(TransactionActions.TransactionProcessing())
        reader(TransactionActions.AuthorizationData(SensitiveString("9F2608AABBCC"), null, SensitiveString("411111******1111")))
        idle()

        assertEquals(TransactionState.DECLINED, transaction()!!.state)
        assertEquals("Not sufficient funds", transaction()!!.userDescription())
        // A declined transaction sends no ARPC, but it is still completed towards the reader.
        assertTrue(commands.none { it is TransactionCommands.SubmitArpc })
        assertEquals("card-5", commands.filterIsInstance<TransactionCommands.TransactionCompleted>().single().transaction.clientTransactionId)
    }
}
