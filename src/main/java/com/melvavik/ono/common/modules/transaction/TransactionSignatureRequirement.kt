/*
 * Decides the next transaction step once the card interaction has produced a result, as one
 * state-machine reducer that takes the transaction and terminal and returns new state plus
 * follow-up actions and commands. A wrong starting state is passed to the shared
 * not-in-expected-state handler. Otherwise the transaction either waits for a signature, goes to
 * finalizing for an approved chip charge, completes with the parsed charge result, or reports an
 * error because there is no auth response.
 */
package com.melvavik.ono.common.modules.transaction

import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.TimingCommands
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.StateMachineResult
import kotlin.Pair

/**
 * The constructor captures the allowed starting states, the current state data and the triggering
 * action, so an instance is built for one dispatch and then called with the transaction and
 * terminal.
 */
internal class TransactionSignatureRequirement(
    private val currentExpectedStates: Set<TransactionState>,
    private val state: TransactionStateData,
    private val action: TransactionActions.CheckSignatureRequirement
) : (Pair<Transaction, Terminal>) -> StateMachineResult<TransactionStateData> {
    override fun invoke(transactionAndTerminal: Pair<Transaction, Terminal>): StateMachineResult<TransactionStateData> {
        val (transaction, terminal) = transactionAndTerminal

        // This guard runs before any branching, so no transition or command is emitted for a
        // transaction outside the allowed states.
        if (transaction.state !in currentExpectedStates) {
            return TransactionStateMachine.dispatchTransactionNotInExpectedState(
                currentExpectedStates,
                state,
                action
            )
        }

        // Stateless transactions never wait for a signature, even when the transaction asks for
        // one, and fall through to the charge-result handling below.
        return if (transaction.isSignatureRequired && !state.statelessTransaction) {
            val signatureRequiredTransaction = transaction.copy(
                state = TransactionState.SIGNATURE_REQUIRED
            )

            StateMachineResult(
                state.copy(
                    transaction = signatureRequiredTransaction
                ),
                listOf(
                    ActivityTimelineActions.TaskBegan(
                        ActivityTaskName.AWAITING_SIGNATURE
                    ),
                    TransactionCommands.SignatureRequired(
                        signatureRequiredTransaction,
                        terminal
                    ),

                    // Signature timeout after 90 seconds
                    TimingCommands.ScheduleDispatch(
                        90000L,
                        TransactionActions.SubmitSignatureTimeout(
                            transaction.clientTransactionId
                        )
                    )
                )
            )
        } else {
            val type = transaction.type
            // The charge result string is parsed as a TransactionState, and the value is null when
            // there is no result object, no charge result, or a string that does not parse.
            val chip = transaction.onoTransactionResult
                ?.chargeResult
                ?.let { TransactionState.fromStringOrNull(it) }

            // Only chip transactions with an approved charge result are finalized; a non-chip
            // approval goes to the completion branch below instead.
            if (type != null && type.isChip && chip == TransactionState.APPROVED) {
                val finalizingTransaction = transaction.copy(
                    state = TransactionState.FINALIZING
                )
                StateMachineResult(
                    state.copy(
                        transaction = finalizingTransaction
                    ),
                    listOf(
                        TransactionActions.FinalizeTransaction(
                            terminal
                        )
                    )
                )
            } else {
                if (chip != null) {
                    // chip is non-null only when onoTransactionResult was present, which is what
                    // the !! on the next line depends on, and the parsed state becomes the final
                    // transaction state.
                    val completedTransaction = transaction.copy(
                        state = chip,
                        internalDescription = transaction.onoTransactionResult!!.chargeResultMessage
                    )

                    StateMachineResult(
                        state.copy(
                            transaction = completedTransaction
                        ),
                        listOf(
                            TransactionActions.TransactionCompleted(
                                "transactionSignatureRequirement"
                            )
                        )
                    )
                } else {
                    // Reached when no parseable charge result exists, so neither finalizing nor
                    // completion is possible.
                    TransactionStateMachine.dispatchTransactionErrorOccurred(
                        state,
                        TransactionErrorDetails.NoAuthResponse(null)
                    )
                }
            }
        }
    }
}
