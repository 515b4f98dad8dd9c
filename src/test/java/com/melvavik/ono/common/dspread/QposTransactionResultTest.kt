/*
 * Feeds QPOS transaction results to DspreadStateMachine.consumeAction from its initial state, with
 * only the transaction step varied. The tests check which actions come out and, for a decline, the
 * new step. The result depends on both the step and the result: the same TERMINATED result is a
 * timeout at one step and nothing at another.
 */
package com.melvavik.ono.common.dspread

import com.melvavik.ono.common.dspread.enums.TransactionStep
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposTransactionResult
import com.melvavik.ono.common.dspread.store.DspreadActions
import com.melvavik.ono.common.dspread.store.DspreadStateMachine
import com.melvavik.ono.common.localisation.IFormat
import com.melvavik.ono.common.localisation.ITranslate
import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.models.TimedOut
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.dspread.store.DspreadData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * What the QPOS reader's transaction result becomes for the transaction.
 */
class QposTransactionResultTest {

    @Before
    fun setUp() {
        // Default strings are returned, so the fallback messages asserted below are the state
        // machine's own defaults.
        Localise.instantiate(
            object : ITranslate {
                override fun string(key: String, locale: String?, defaultString: String, args: List<Any>?) = defaultString
            },
            object : IFormat {
                override fun currencyAndAmount(amount: Number, locale: String?, currency: OnoCurrency, defaultValue: String) = "$amount"
            },
        )
    }

    /**
     * The previous step is the only field changed from the initial state, so it alone decides how
     * the result is treated.
     */
    private fun result(step: TransactionStep?, result: OnoQposTransactionResult): StateMachineResult<DspreadData> =
        DspreadStateMachine.consumeAction(
            DspreadStateMachine.initialState.copy(transactionStep = step),
            DspreadActions.QposTransactionResult(result),
        )

    /**
     * A null action list is treated as empty, so "no actions" can be asserted with isEmpty.
     */
    private fun actions(step: TransactionStep?, result: OnoQposTransactionResult): List<Action> = result(step, result).actions.orEmpty()

    @Test
    fun aChipOrContactlessFailureFallsBack() {
        assertEquals(listOf(DspreadActions.ChipFallback("Chip read failed")), actions(TransactionStep.TRADE_RESULT, OnoQposTransactionResult.FALLBACK))
        assertEquals(listOf(DspreadActions.NfcFallback("NFC read failed")), actions(TransactionStep.TRADE_RESULT, OnoQposTransactionResult.NFC_TERMINATED))
    }

    @Test
    fun aDeclineCompletesTheTransactionAsDeclined() {
        // A decline moves the step to COMPLETED and emits exactly one declined-by-terminal-or-card
        // action.
        val declined = result(TransactionStep.TRADE_RESULT, OnoQposTransactionResult.DECLINED)

        assertEquals(TransactionStep.COMPLETED, declined.state.transactionStep)
        assertTrue(declined.actions!!.single() is TransactionActions.TransactionDeclinedByTerminalOrCard)
    }

    @Test
    fun aTerminationWhileWaitingForTheCardIsATimeoutButDuringPinEntryNothing() {
        // A termination while waiting for the card becomes one cancellation whose details are
        // TimedOut.AwaitingCard.
        val cancelled = actions(TransactionStep.AWAITING_CARD, OnoQposTransactionResult.TERMINATED).single() as TransactionActions.TransactionCancelled

        assertTrue(cancelled.cancelledDetails is TimedOut.AwaitingCard)
        // The same result during PIN entry emits nothing.
        assertTrue(actions(TransactionStep.ENTER_PIN, OnoQposTransactionResult.TERMINATED).isEmpty())
    }

    @Test
    fun aResultWithoutATransactionIsIgnored() {
        // With no step, meaning no transaction is in progress, even a decline emits nothing.
        assertTrue(actions(null, OnoQposTransactionResult.DECLINED).isEmpty())
    }
}
