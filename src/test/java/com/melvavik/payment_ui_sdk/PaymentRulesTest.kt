/*
 * Checks the payment UI's charge rules and its error mapping without running a flow. Charge calls
 * are made on a plain activity, and their effect is read back from the SDK's open-charge state. A
 * small BaseViewModel subclass feeds status results into the shared handling and reads the view
 * state it produces. The error title binding is checked directly on a TextView.
 */
package com.melvavik.payment_ui_sdk

import android.app.Activity
import android.widget.TextView
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PaymentType as OnoPaymentType
import com.melvavik.ono.common.modules.transaction.models.ATransaction
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Http
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.modules.transaction.models.TransactionError
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport.app
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import com.melvavik.payment_ui_sdk.data.enums.SupportedCurrency
import com.melvavik.payment_ui_sdk.data.enums.TransactionType
import com.melvavik.payment_ui_sdk.data.params.MerchantInfo
import com.melvavik.payment_ui_sdk.data.params.PrintParameters
import com.melvavik.payment_ui_sdk.data.params.PrinterConfig
import com.melvavik.payment_ui_sdk.data.params.TippingConfig
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.QRTransactionBinding
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.TransactionConverter
import com.melvavik.payment_ui_sdk.presentation.common.BaseViewModel
import com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.TransactionErrorType
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.StatusResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The amount and tip rules of a charge and the mapping of payment errors to the error screen. */
@RunWith(RobolectricTestRunner::class)
class PaymentRulesTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = PaymentUiTestSupport.ensureStarted()
    }

    @After
    fun releaseCharge() = YocoSDK.clearParameters()

    /**
     * Always a cash charge in ZAR with no payment parameters; only the host, the amount, the
     * client id and the tipping vary.
     */
    private fun charge(host: Activity, amountInCents: Long, clientId: String, tipping: TippingConfig = TippingConfig.DO_NOT_ASK_FOR_TIP) =
        InternalYocoSDK.charge(
            context = host, amountInCents = amountInCents, paymentType = PaymentType.CASH, currency = SupportedCurrency.ZAR,
            tippingConfig = tipping, printerConfig = PrinterConfig(), params = null, clientTransactionId = clientId
        )

    @Test
    fun onlyAPositiveAmountStartsACharge() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Zero and negative amounts throw before anything starts: no activity is launched and no
        // client id is stored.
        assertThrows(IllegalArgumentException::class.java) { charge(host, 0, "zero") }
        assertThrows(IllegalArgumentException::class.java) { charge(host, -150, "negative") }
        assertNull(shadowOf(host).nextStartedActivity)
        assertNull(YocoSDK.clientTransactionId)

        // One cent, the smallest positive amount, is accepted and stored unchanged.
        charge(host, 1, "one-cent")
        assertEquals(1L, YocoSDK.amountInCents)
    }

    @Test
    fun aSecondChargeIsRefusedWhileOneIsOpen() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        charge(host, 2000, "first")
        // Takes the first charge's started activity off the shadow's list, so the null check below
        // sees only what the refused charge did.
        shadowOf(host).nextStartedActivity

        assertThrows(IllegalArgumentException::class.java) { charge(host, 3000, "second") }
        assertNull(shadowOf(host).nextStartedActivity)
        // The refused call leaves the open charge's id and amount untouched.
        assertEquals("first", YocoSDK.clientTransactionId)
        assertEquals(2000L, YocoSDK.amountInCents)
    }

    @Test
    fun aPrintNeedsATransaction() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The client transaction id is blank, and print throws before starting any activity.
        val params = PrintParameters("p", " ", PrinterConfig(), MerchantInfo("m", "Shop", "0", "Road"), TransactionType.GOODS, null, null)

        assertThrows(IllegalArgumentException::class.java) { YocoSDK.print(host, params, null) }
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun aTipIncludedInTheAmountIsSplitOutOfIt() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        charge(host, 1500, "tipped", TippingConfig.INCLUDE_TIP_IN_AMOUNT(200))
        val transaction = QRTransaction(
            clientTransactionId = "tipped", amountInCents = 1500, currency = OnoCurrency.ZAR,
            initiatedBy = TransactionInitiator("test", null), state = QRTransactionState.POLLING_STATUS,
            tipAmountInCentsIncludedInAmount = 200, metadata = null
        )

        // The converter takes the included tip out of the amount: 1,500 with 200 included gives an
        // amount of 1,300, a tip of 200 and a total of 1,500.
        val binding = TransactionConverter.fromData(transaction) as QRTransactionBinding

        assertEquals(1300L, binding.amountInCents)
        assertEquals(200, binding.tipInCents)
        assertEquals(1500L, binding.totalInCents)
        // The flow's result carries the same split.
        val result = YocoSDK.paymentResult
        // Unlike the binding, the result keeps the full 1,500 as its amount, with the 200 tip
        // reported beside it.
        assertEquals(1500L, result.amountInCents)
        assertEquals(200, result.tipInCents)
        assertEquals(1500L, result.finalAmountInCents)
    }

    @Test
    fun withoutAReceiptThereIsNoTipAndTheAmountIsFinal() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        charge(host, 2150, "plain")

        // With no tipping asked and no parameters, the tip is 0 and the final amount equals the
        // 2,150 charged.
        val result = YocoSDK.paymentResult
        assertEquals(0, result.tipInCents)
        assertEquals(2150L, result.finalAmountInCents)
    }

    /** Feeds results to the view models' shared handling, as the use cases do. */
    private class Probe : BaseViewModel() {
        fun transactionResult(result: StatusResult) = handleTransactionResult(DataResult<ATransaction>(result, null))
        fun lastTransaction(result: StatusResult) =
            handleLastTransactionResult(DataResult(result, null))
        /**
         * Reads the transaction view state the shared handling last set.
         */
        val state: ViewState<ATransactionBinding>? get() = _transaction.value
    }

    /**
     * Wraps the details in a FAILED QR transaction error and feeds it through the shared handling.
     * It then asserts that an error state resulted and returns the error type that was chosen.
     */
    private fun errorTypeOf(details: ErrorDetails): TransactionErrorType? {
        val probe = Probe()
        probe.transactionResult(
            StatusResult.TransactionErrorState("failed", TransactionError(QRTransactionState.FAILED, details))
        )
        assertEquals(ViewState.Status.ERROR, probe.state!!.status)
        return (probe.state!!.error!!.type as ErrorType.TransactionError).type
    }

    @Test
    fun paymentErrorsMapToTheirErrorScreens() {
        // Connection and authorisation errors, a reader disconnect, card removal, a declined
        // charge and a rejected QR transaction each map to a type of their own.
        assertEquals(TransactionErrorType.HTTP_CONNECTION, errorTypeOf(Http.NoConnection(null, null)))
        assertEquals(TransactionErrorType.HTTP_UNAUTHORISED, errorTypeOf(Http.Unauthorized()))
        assertEquals(TransactionErrorType.TERMINAL_DISCONNECTED, errorTypeOf(TerminalError.Disconnected(null)))
        assertEquals(TransactionErrorType.TERMINAL_CARD_REMOVED, errorTypeOf(TerminalError.CardRemoved()))
        assertEquals(TransactionErrorType.DECLINED, errorTypeOf(TransactionErrorDetails.ChargeDeclined("Do not honor")))
        assertEquals(TransactionErrorType.TRANSACTION_ERROR_QR, errorTypeOf(TransactionErrorDetails.QrTransactionRejected()))

        val probe = Probe()
        // A failure to start maps to FAILED with a null payment type, keeps its message as the
        // error text, and still lets the receipt be viewed.
        probe.transactionResult(StatusResult.TransactionStartFailed("no token"))
        val startFailed = probe.state!!.error!!
        assertEquals(ErrorType.TransactionError(TransactionErrorType.FAILED, null), startFailed.type)
        assertEquals("no token", startFailed.error)
        assertTrue(startFailed.isReceiptViewable())

        // A lookup that found nothing shows the generic failure, with no receipt link for errors
        // outside the four receipt kinds.
        probe.lastTransaction(StatusResult.LastTransactionNotFound(null))
        assertEquals(ErrorType.TransactionError(TransactionErrorType.FAILED, null), probe.state!!.error!!.type)
        assertFalse(errorBinding(TransactionErrorType.HTTP_CONNECTION).isReceiptViewable())
    }

    /**
     * Builds an error binding for a card error of the given type, so receipt availability can be
     * checked on its own.
     */
    private fun errorBinding(type: TransactionErrorType) =
        com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding().apply { this.type = ErrorType.TransactionError(type, OnoPaymentType.CARD) }

    @Test
    fun cardErrorsGetTheirOwnTitleOthersTheGenericOne() {
        // Each call overwrites the text of the same TextView, so each assertion sees only the
        // title that was just set.
        val title = TextView(app)

        // Declined and disconnected card errors get titles of their own. The same declined type
        // with another payment type, or with none, falls back to the generic title.
        ErrorViewBinding.setErrorTitle(title, ErrorType.TransactionError(TransactionErrorType.DECLINED, OnoPaymentType.CARD))
        assertEquals(app.getString(R.string.transactionErrors_transaction_declined_title), title.text.toString())

        ErrorViewBinding.setErrorTitle(title, ErrorType.TransactionError(TransactionErrorType.TERMINAL_DISCONNECTED, OnoPaymentType.CARD))
        assertEquals(app.getString(R.string.transactionErrors_disconnected_error_title), title.text.toString())

        ErrorViewBinding.setErrorTitle(title, ErrorType.TransactionError(TransactionErrorType.DECLINED, OnoPaymentType.MASTERPASS))
        assertEquals(app.getString(R.string.transactionErrors_transaction_error_title), title.text.toString())

        ErrorViewBinding.setErrorTitle(title, ErrorType.TransactionError(TransactionErrorType.DECLINED, null))
        assertEquals(app.getString(R.string.transactionErrors_transaction_error_title), title.text.toString())
    }
}
