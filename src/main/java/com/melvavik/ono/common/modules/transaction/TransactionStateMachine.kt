/*
 * Drives a card payment through its states as a reducer: consumeAction routes each incoming action
 * to a handler, which returns an updated TransactionStateData and a list of commands and actions
 * for the store to carry out. That shared state holds the single current Transaction, the terminal
 * and TerminalConfig it runs on, and flags such as statelessTransaction and
 * terminalUpdateAvailable. The normal path runs InitializeTransaction, the service status check,
 * card presentment, optional EMV application selection and PIN entry, authorization, a switch
 * fallback and ARPC check, an optional signature, finalization and finally TransactionCompleted.
 * Handlers move the flow on by queuing follow-up TransactionActions. Most failures go through
 * dispatchTransactionErrorOccurred to transactionErrorOccurred, which marks the transaction ERROR
 * and aborts or completes it. Most handlers check the current TransactionState first and turn an
 * unexpected one into a NotInExpectedState error.
 */
package com.melvavik.ono.common.modules.transaction

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.logging.LogLevel
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.models.rem
import com.melvavik.ono.common.models.unaryMinus
import com.melvavik.ono.common.modules.logging.LoggingCommands
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.ono.OnoCommands
import com.melvavik.ono.common.modules.segment.Events
import com.melvavik.ono.common.modules.segment.SegmentCommands
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.TerminalCommands
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TerminalConfig
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.TimingCommands
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.modules.timing.models.ActivityEvent
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.FinalizeState
import com.melvavik.ono.common.modules.transaction.enums.IsoResponseCode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.Cancelled
import com.melvavik.ono.common.modules.transaction.models.Declined
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.FallbackEntry
import com.melvavik.ono.common.modules.transaction.models.FinalizationData
import com.melvavik.ono.common.modules.transaction.models.Http
import com.melvavik.ono.common.modules.transaction.models.Invalid
import com.melvavik.ono.common.modules.transaction.models.SwitchReject
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.modules.transaction.models.TimedOut
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.modules.transaction.models.TransactionError
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Unclassified
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.store.StoreActions
import com.melvavik.ono.common.store.StoreData
import com.melvavik.ono.common.utils.Messages
import java.util.Locale

/**
 * A singleton whose handlers keep nothing between calls. Every result is built from the store data
 * and action passed to consumeAction, and the only members besides functions are constants.
 */
object TransactionStateMachine : StateMachine<TransactionStateData> {
    private val TAG: String = "OnoSDK> TransactionStateMachine>"

    override val name = "Transaction"

    /**
     * Starting store: no transaction and no terminal, a default TerminalConfig until
     * SetTerminalConfig replaces it, and no pending terminal update. Fields not passed here, such
     * as statelessTransaction, take TransactionStateData's defaults.
     */
    override val initialState = TransactionStateData(
        transaction = null,
        terminal = null,
        terminalConfig = TerminalConfig(),
        terminalUpdateAvailable = false,
    )

    /**
     * This is the entry point for every action the store delivers to this machine. castStoreData
     * supplies this machine's state from the generic store data. Each recognised type goes to one
     * handler. Some routed types are commands from other modules (OnoCommands, TerminalCommands,
     * StoreActions) rather than TransactionActions. Unrecognised actions fall through to the final
     * branch and leave the state as it was.
     */
    override fun consumeAction(
        storeData: StoreData,
        action: Action
    ): StateMachineResult<TransactionStateData> {
        val state = castStoreData(storeData)
        return when (action) {
            is OnoCommands.ServiceReady -> onoServiceReady(
                state = state,
                action = action,
            )
            is OnoCommands.ServiceNotReady -> onoServiceNotReady(
                state = state,
                action = action,
            )
            is TransactionActions.InitializeTransaction -> transactionInitializing(
                action = action,
                state = state,
            )
            is TransactionActions.Initialized -> transactionInitialized(
                state = state,
                action = action,
            )
            is TransactionActions.AwaitingCard -> transactionAwaitingCard(
                state = state,
                action = action,
            )
            is TransactionActions.CardPresented -> transactionCardPresented(
                state = state,
                action = action,
            )
            is TransactionActions.AwaitingEMVSelection -> transactionAwaitingEMVSelection(
                state = state,
                action = action,
            )
            is TransactionActions.EMVAppSelectedOnApp -> transactionEMVAppSelectedOnApp(
                state = state,
                action = action,
            )
            is TransactionActions.EMVAppSelectedOnReader -> transactionEMVAppSelectedOnAppOnReader(
                state = state,
                action = action,
            )
            is TransactionActions.AppSelectionTimeout -> transactionEMVAppSelectionTimeout(
                state = state,
                action = action,
            )
            is TransactionActions.AwaitingPinEntry -> transactionAwaitingPinEntry(
                state = state,
                action = action,
            )
            is TransactionActions.PinDigitEntered -> transactionPinDigitEntered(
                state = state,
                action = action,
            )
            is TransactionActions.AuthorizationData -> transactionAuthorizationData(
                state = state,
                action = action,
            )
            is TransactionActions.AuthorizationResponse -> transactionAuthorizationResponse(
                state = state,
                action = action,
            )
            is TransactionActions.FinalizationTLV -> transactionFinalizationTLV(
                state = state,
                action = action,
            )
            is TransactionActions.FinalizeTransaction -> finalizeTransaction(
                state = state,
                action = action,
            )
            is TransactionActions.FinalizationResponse -> transactionFinalizationResponse(
                state = state,
                action = action,
            )
            is TransactionActions.TransactionErrorOccurred -> transactionErrorOccurred(
                state = state,
                action = action,
            )
            is TransactionActions.AbortTransaction -> transactionAbortAttempt(
                state = state,
                action = action,
            )
            is TerminalCommands.TransactionRequestCancelled -> transactionRequestAborted(
                state = state,
                action = action,
            )
            is TransactionActions.TransactionCancelled -> transactionAborted(
                state = state,
                action = action,
            )
            is TransactionActions.TransactionTimeOut -> transactionTimeOut(
                state = state,
                action = action,
            )
            is TransactionActions.TransactionDeclinedByTerminalOrCard -> transactionDeclinedByTerminalOrCard(
                state = state,
                action = action,
            )
            is TransactionActions.TransactionDeclinedBySwitch -> transactionDeclinedBySwitch(
                state = state,
                action = action,
            )
            is TransactionActions.TransactionProcessing -> transactionProcessing(
                state = state,
                action = action,
            )
            is TransactionActions.TransactionFallback -> transactionFallback(
                state = state,
                action = action,
            )
            is TransactionActions.CheckSignatureRequirement -> transactionSignatureRequirement(
                state = state,
                action = action,
            )
            is TransactionActions.SignatureProvided -> transactionSignatureProvided(
                state = state,
                action = action,
            )
            is TransactionActions.SubmitSignature -> submitSignature(
                state = state,
                action = action,
            )
            is TransactionActions.SignatureSubmitted -> signatureSubmitted(
                state = state,
                action = action,
            )
            is TransactionActions.SubmitSignatureTimeout -> submitSignatureTimeout(
                state = state,
                action = action,
            )
            is TransactionActions.SignatureSubmissionFailed -> signatureSubmissionFailed(
                state = state,
                action = action,
            )
            is TransactionActions.AuthorizationFailed -> authorizationFailed(
                state = state,
                action = action,
            )
            is TransactionActions.FinalizationFailed -> finalizationFailed(
                state = state,
                action = action,
            )
            is TransactionActions.CheckSwitchFallbackRequired -> checkSwitchFallbackRequired(
                state = state,
                action = action,
            )
            is TerminalCommands.ActiveTerminalDisconnected -> terminalDisconnected(
                state = state,
                action = action,
            )
            is TerminalActions.SetTerminalConfig -> terminalConfigUpdated(
                state = state,
                action = action,
            )
            is TransactionActions.ChipCardSwiped -> chipCardSwiped(
                state = state,
            )
            is TerminalCommands.UpdateFinished -> updateFinished(
                state = state,
                action = action,
            )
            is TransactionActions.StatelessTransactionStarted -> statelessTransactionStarted(
                state = state,
                action = action,
            )
            is TransactionActions.StatelessTransactionCompleted -> statelessTransactionCompleted(
                state = state,
                action = action,
            )
            is TransactionActions.StatelessDescriptionUpdated -> statelessDescriptionUpdated(
                state = state,
                action = action,
            )
            is TransactionActions.StatelessTransactionFallback -> statelessTransactionFallback(
                state = state,
                action = action,
            )
            is StoreActions.ClearStaleState -> clearStaleState(
                state = state,
            )
            is TransactionActions.TransactionCompleted -> transactionCompleted(
                state = state,
                action = action,
            )
            is TransactionActions.AskUserForRetryOrVoid -> askUserToRetryOrVoidTransaction(
                state = state,
                action = action,
            )
            is TransactionActions.RetryAuthorizationOrFinalization -> retryAuthOrFinalization(
                state = state,
                action = action,
            )
            is TransactionActions.QuitRetryAuthorizingOrFinalizing -> quitRetryAuthOrFinalization(
                state = state,
                action = action,
            )
            is TransactionActions.RetryOrVoidPromptTimeout -> noResponseFromRetryOrVoidPrompt(
                state = state,
                action = action,
            )
            is TransactionActions.DeviceLoginResponse -> deviceLoginResponse(
                state = state,
                action = action,
            )
            is TransactionActions.CompletedScreenShownOnSdkUi -> completedScreenShownOnSdkUi(
                state, action
            )
            is TransactionActions.CompletedScreenShownOnTerminal -> completedScreenShownOnTerminal(
                state, action
            )

            // All other actions leave the transaction state unchanged
            else -> StateMachineResult(newStore = state, commands = null)
        }
    }

    /**
     * Reports which final screen the SDK's own UI showed, passing the action's wasSuccess flag
     * straight through as wasApprovedScreenShown. The store is not touched.
     */
    private fun completedScreenShownOnSdkUi(
        state: TransactionStateData,
        action: TransactionActions.CompletedScreenShownOnSdkUi
    ): StateMachineResult<TransactionStateData> =
        StateMachineResult(
            newStore = state,
            commands = listOf(
                TransactionCommands.TransactionCompletedScreenShown(
                    clientTransactionId = action.clientTransactionId,
                    wasApprovedScreenShown = action.wasSuccess,
                )
            )
        )

    /**
     * Does the same for a screen shown on the terminal, except that approval is derived from the
     * reported state. wasApprovedScreenShown is true only for APPROVED, so DECLINED, ABORTED and
     * ERROR all report false.
     */
    private fun completedScreenShownOnTerminal(
        state: TransactionStateData,
        action: TransactionActions.CompletedScreenShownOnTerminal
    ): StateMachineResult<TransactionStateData> =
        StateMachineResult(
            newStore = state,
            commands = listOf(
                TransactionCommands.TransactionCompletedScreenShown(
                    clientTransactionId = action.clientTransactionId,
                    wasApprovedScreenShown = action.transactionState == TransactionState.APPROVED,
                )
            )
        )

    /**
     * Lets shared handlers advance a normal transaction while a stateless one stays where it is.
     * For example, STATELESS_PROCESSING.stateIfNotStateless(AUTHORIZING) stays
     * STATELESS_PROCESSING, while CARD_PRESENTED.stateIfNotStateless(AUTHORIZING) gives
     * AUTHORIZING.
     */
    fun TransactionState.stateIfNotStateless(desiredState: TransactionState) =
        if (this == TransactionState.STATELESS_PROCESSING) TransactionState.STATELESS_PROCESSING else desiredState

    /**
     * The only effect of a device login here is that a non-null transaction token is passed to
     * OnoSDK.setOnoTransactionToken. A null token causes no call at all. The transaction state is
     * returned unchanged.
     */
    private fun deviceLoginResponse(
        state: TransactionStateData,
        action: TransactionActions.DeviceLoginResponse
    ): StateMachineResult<TransactionStateData> {
        action.transactionToken?.let(OnoSDK::setOnoTransactionToken)

        return StateMachineResult(newStore = state, commands = null)
    }

    /**
     * Shows the retry-or-void prompt for an unfinished transaction and arms a 300_000 ms
     * (five-minute) timer. When that timer fires, its RetryOrVoidPromptTimeout is handled by
     * noResponseFromRetryOrVoidPrompt. With no transaction, or a completed one, nothing is
     * emitted, so a late request cannot prompt about a finished payment. The prompt's message is
     * the client transaction id.
     */
    private fun askUserToRetryOrVoidTransaction(
        state: TransactionStateData,
        action: TransactionActions.AskUserForRetryOrVoid
    ): StateMachineResult<TransactionStateData> = when {
        // The safe call also makes this branch catch a missing transaction, since it then yields
        // null.
        state.transaction?.clientTransactionId == null -> StateMachineResult(
            newStore = state,
            commands = null,
        )
        state.transaction.isCompleted -> StateMachineResult(
            newStore = state,
            commands = null,
        )
        else -> StateMachineResult(
            newStore = state,
            commands = listOf(
                TransactionCommands.AskUserForRetryOrVoid(
                    transaction = state.transaction,
                    message = state.transaction.clientTransactionId,
                ),
                TimingCommands.ScheduleDispatch(
                    scheduleTimeout = 300_000L,
                    scheduledAction = TransactionActions.RetryOrVoidPromptTimeout(
                        clientTransactionId = state.transaction.clientTransactionId,
                    )
                ),
            ),
        )
    }

    /**
     * Handles the terminal cancelling a transact request. If the store already holds a
     * transaction, the cancel becomes an AbortTransaction carrying the same error details, so the
     * normal abort path in transactionAbortAttempt runs. Otherwise the request never became a
     * transaction in this store and is only reported.
     */
    private fun transactionRequestAborted(
        state: TransactionStateData,
        action: TerminalCommands.TransactionRequestCancelled
    ): StateMachineResult<TransactionStateData> =
        if (state.transaction == null) {
            val tr = action.transactRequest
            // This throwaway ABORTED transaction is assembled from the request and marked as
            // failing in INITIALIZING. An unrecognised currency code falls back to
            // OnoCurrency.ZAR. It is never stored; it only feeds the debug data and log upload
            // below.
            val transaction = Transaction(
                amountInCents = tr.amount,
                clientTransactionId = tr.clientTransactionUUID,
                currency = OnoCurrency.valueOrNull(tr.currency) ?: OnoCurrency.ZAR,
                transactionError = TransactionError(
                    stateWhenOccurred = TransactionState.INITIALIZING,
                    errorDetails = action.errorDetails
                ),
                createdTime = tr.createdTime,
                state = TransactionState.ABORTED,
                transactionType = tr.transactionType,
                initiatedBy = tr.initiatedBy,
                metadata = tr.metadata,
            )

            // The store is left as it is. The commands close the TRANSACTION timeline task, gather
            // debug data for the built transaction and upload logs under its client id, at the log
            // level chosen for the ABORTED state.
            StateMachineResult(
                newStore = state,
                commands = listOf(
                    ActivityTimelineActions.TaskEnded(
                        taskName = ActivityTaskName.TRANSACTION
                    ),
                    ActivityTimelineActions.GetCompletedTransactionDebugData(
                        transaction = transaction,
                        terminal = action.terminal,
                    ),
                    LoggingCommands.UploadLogs(
                        logUUID = transaction.clientTransactionId,
                        logLevel = LogLevel.logLevelForTransactionState(
                            transactionState = transaction.state
                        ),
                    ),
                )
            )
        } else {
            StateMachineResult(
                newStore = state,
                commands = listOf(
                    TransactionActions.AbortTransaction(
                        error = action.errorDetails,
                    )
                ),
            )
        }

    /**
     * Emits the TransactionCompleted command at most once through this handler.
     * hasCompletedCommandDispatched is checked first and set below, so the many handlers that
     * queue TransactionCompleted, including repeats after completion, produce no second report
     * here. A missing transaction is a silent no-op. A transaction not yet in one of the
     * completedStates is treated as a wrong-state error.
     */
    private fun transactionCompleted(
        state: TransactionStateData,
        action: TransactionActions.TransactionCompleted,
    ): StateMachineResult<TransactionStateData> =
        if (state.transaction == null || state.transaction.hasCompletedCommandDispatched) {
            StateMachineResult(
                newStore = state,
                commands = null,
            )
        } else when {
            state.transaction.isCompleted -> {
                // Alongside the completion report, scheduled dispatches are cancelled for the
                // TransactionActions group. That group is where timers such as
                // AppSelectionTimeout, SubmitSignatureTimeout and RetryOrVoidPromptTimeout come
                // from.
                var commands =
                    listOf<Command>(
                        TransactionCommands.TransactionCompleted(
                            transaction = state.transaction,
                            terminal = state.terminal,
                        ),
                        TimingCommands.CancelAllScheduledDispatch(
                            group = TransactionActions::class
                        ),
                    )

                // The reversal assurance prompt is added only when the queuing handler asked for
                // it and the final state is not APPROVED. Those handlers are finalizationFailed
                // and the quit or timed-out retry prompts.
                if (action.showReversalAssurancePrompt && state.transaction.state != TransactionState.APPROVED) {
                    commands += TransactionCommands.ShowReversalAssurancePrompt(
                        message = Messages.Info.MAYBE_CARDHOLDER_GOT_SMS.translated()
                    )
                }

                // A terminal update flagged during authorization is acted on only now that the
                // payment is over. The flag is cleared in the new store, so CheckForUpdates is
                // requested once per flagged transaction.
                val allCommands = if (state.terminalUpdateAvailable == true) {
                    commands + TerminalActions.CheckForUpdates()
                } else {
                    commands
                }

                StateMachineResult(
                    newStore = state.copy(
                        transaction = state.transaction.copy(
                            hasCompletedCommandDispatched = true
                        ),
                        terminalUpdateAvailable = false,
                    ),
                    commands = allCommands,
                )
            }
            else -> dispatchTransactionNotInExpectedState(
                expectedStates = TransactionState.completedStates,
                state = state,
                action = action,
            )
        }

    /**
     * A not-ready service matters only while the transaction waits on the status check in
     * GET_ONO_STATUS, where it becomes a transaction error with the service's details. In any
     * other state, or with no transaction, it is ignored.
     */
    private fun onoServiceNotReady(
        state: TransactionStateData,
        action: OnoCommands.ServiceNotReady
    ): StateMachineResult<TransactionStateData> =
        when (state.transaction?.state) {
            TransactionState.GET_ONO_STATUS -> dispatchTransactionErrorOccurred(
                state = state,
                errorDetails = action.errorDetails,
            )
            else -> StateMachineResult(
                newStore = state,
                commands = null,
            )
        }

    /**
     * This is the second half of starting a transaction. In GET_ONO_STATUS with a terminal
     * present, the transaction moves to INITIALIZING and StartTransaction is sent with the
     * merchant id supplied by the service. A ready signal in any other state is ignored, so status
     * updates outside a start leave a running payment alone.
     */
    private fun onoServiceReady(
        state: TransactionStateData,
        action: OnoCommands.ServiceReady
    ): StateMachineResult<TransactionStateData> =
        when (state.transaction?.state) {
            TransactionState.GET_ONO_STATUS -> {
                // A terminal that went missing between InitializeTransaction and the service reply
                // ends the start with a NullTerminalMidTran error for the GET_ONO_STATUS state.
                if (state.terminal == null) {
                    dispatchTransactionErrorOccurred(
                        state = state,
                        errorDetails = TransactionErrorDetails.NullTerminalMidTran(
                            state = state.transaction.state,
                        ),
                    )
                } else {
                    // StartTransaction receives the transaction as stored before this copy, still
                    // in GET_ONO_STATUS. A transaction with no card presentation mode is started
                    // with TAP_INSERT_SWIPE.
                    StateMachineResult(
                        newStore = state.copy(
                            transaction = state.transaction.copy(
                                state = TransactionState.INITIALIZING,
                            )
                        ),
                        commands = listOf(
                            ActivityTimelineActions.TaskEnded(
                                taskName = ActivityTaskName.GET_ONO_SERVICE_STATUS,
                            ),
                            TransactionCommands.StartTransaction(
                                transaction = state.transaction,
                                terminal = state.terminal,
                                onoMerchantId = action.onoMerchantId,
                                cardPresentationMode = state.transaction.cardPresentationMode
                                    ?: CardPromptMode.TAP_INSERT_SWIPE
                            ),
                        )
                    )
                }
            }
            else -> StateMachineResult(newStore = state, commands = null)
        }

    /**
     * Switches a transaction still in INITIALIZING into stateless mode. It moves to
     * STATELESS_PROCESSING, which stateIfNotStateless then keeps, its description is cleared and
     * the statelessTransaction flag is set. AuthorizationResponse and the other Stateless handlers
     * consult that flag. From any other state the action is a wrong-state error.
     */
    private fun statelessTransactionStarted(
        state: TransactionStateData,
        action: TransactionActions.StatelessTransactionStarted
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(TransactionState.INITIALIZING)
        return if (state.transaction?.state in validStates) {
            StateMachineResult(
                newStore = state.copy(
                    transaction = state.transaction?.copy(
                        state = TransactionState.STATELESS_PROCESSING,
                        internalDescription = null,
                    ),
                    statelessTransaction = true,
                ),
                commands = null,
            )
        } else {
            dispatchTransactionNotInExpectedState(
                expectedStates = validStates,
                state = state,
                action = action,
            )
        }
    }

    /**
     * This is milder than dispatchTransactionNotInExpectedState. A stateless action that arrives
     * out of place only records a yellow timeline event naming the action and the current state;
     * no error is raised and nothing is aborted.
     */
    private fun statelessTransactionInWrongState(
        state: TransactionStateData,
        action: Action
    ): StateMachineResult<TransactionStateData> =
        StateMachineResult(
            newStore = state,
            commands = listOf(
                ActivityTimelineActions.EventOccurred(
                    event = ActivityEvent(
                        title = ActivityEventName.STATELESS_TRANSACTION_IN_WRONG_STATE,
                        description = "Ignored $action because transaction in state ${state.transaction?.state}",
                        color = "yellow",
                    )
                )
            ),
        )

    /**
     * While stateless mode is on, copies the terminal's description text into the transaction; a
     * null transaction stays null. Outside stateless mode the update is only recorded as a
     * wrong-state event.
     */
    private fun statelessDescriptionUpdated(
        state: TransactionStateData,
        action: TransactionActions.StatelessDescriptionUpdated
    ): StateMachineResult<TransactionStateData> =
        if (state.statelessTransaction) {
            StateMachineResult(
                newStore = state.copy(
                    transaction = state.transaction?.copy(
                        internalDescription = action.description
                    )
                ),
                commands = null,
            )
        } else {
            statelessTransactionInWrongState(
                state = state,
                action = action,
            )
        }

    /**
     * In stateless mode, a fallback that carries an ISO code renames the transaction through
     * fallbackTransaction, which appends a colon and the code to the client id. Without a code the
     * transaction stays as it is. Stateless mode stays on in both cases. Outside stateless mode
     * the action is dropped without any event.
     */
    private fun statelessTransactionFallback(
        state: TransactionStateData,
        action: TransactionActions.StatelessTransactionFallback
    ): StateMachineResult<TransactionStateData> =
        if (state.statelessTransaction) {
            // The log upload uses the transaction from before the rename, so logs are filed under
            // the original client id and its state. With no transaction, no commands are emitted.
            val oldState = state.transaction
            val newTransaction = action.isoResponseCode?.let { isoResponseCode ->
                state.transaction?.fallbackTransaction(isoResponseCode = isoResponseCode)
            }
            StateMachineResult(
                newStore = state.copy(
                    transaction = newTransaction ?: state.transaction,
                ),
                commands = oldState?.let {
                    listOf(
                        LoggingCommands.UploadLogs(
                            logUUID = it.clientTransactionId,
                            logLevel = LogLevel.logLevelForTransactionState(
                                transactionState = it.state
                            ),
                        )
                    )
                }
            )
        } else {
            StateMachineResult(newStore = state, commands = null)
        }

    /**
     * Ends a stateless transaction in the state the terminal reports, derives a user-facing
     * message and an error, and turns stateless mode off. The TransactionCompleted command is
     * emitted directly rather than through transactionCompleted, so hasCompletedCommandDispatched
     * is not set on this path.
     */
    private fun statelessTransactionCompleted(
        state: TransactionStateData,
        action: TransactionActions.StatelessTransactionCompleted
    ): StateMachineResult<TransactionStateData> {
        // Both a transaction and the stateless flag are needed; if either is missing, only a
        // wrong-state event is recorded.
        if (state.transaction == null || !state.statelessTransaction) {
            return statelessTransactionInWrongState(
                state = state,
                action = action,
            )
        } else {
            // The message comes from the result already on the transaction, not from
            // action.result, which replaces it only in the copy below. With no result it is the
            // action message or NULL_TRANSACTION_RESULT. With a result but no ISO code it is
            // chargeResultMessage, then the action message, then NULL_ISO_RESPONSE_CODE.
            val result = state.transaction.onoTransactionResult
            var errorMessage =
                if (result == null) {
                    action.message ?: Messages.Error.NULL_TRANSACTION_RESULT.translated()
                } else {
                    val isoResponseCode = result.isoResponseCode
                    if (isoResponseCode == null) {
                        result.chargeResultMessage ?: action.message ?: Messages.Error.NULL_ISO_RESPONSE_CODE.translated()
                    } else {
                        // A mapped ISO code always wins, using its translated text. An unmapped
                        // code falls back to chargeResultMessage, then the action message, then
                        // UNMAPPED_ISO_RESPONSE_CODE.
                        val translatable = IsoResponseCode.responseCodeTranslatableMap[isoResponseCode]
                        val message = translatable?.translated() ?: ""
                        if (translatable == null) {
                            result.chargeResultMessage ?: action.message ?: Messages.Error.UNMAPPED_ISO_RESPONSE_CODE.translated()
                        } else {
                            message
                        }
                    }
                }

            // The check is case-insensitive under Locale.ROOT and matches anywhere in the text, so
            // 'APPROVED' and 'Not approved' both count. For any state other than APPROVED, such a
            // message is swapped for a terminal-reported decline or error text below.
            val messageContainsWordApproved =
                errorMessage.lowercase(Locale.ROOT).contains("approved")

            // Each reported state gets its own error. APPROVED has none. DECLINED wraps the
            // message in ChargeDeclined. ERROR and any unlisted state wrap it as Unclassified
            // errors. ABORTED becomes Cancelled.ByTerminal without the message, although the
            // replaced message still reaches internalDescription. For example, DECLINED with the
            // message 'Approved' is stored with TERMINAL_REPORTED_DECLINE.
            val errorDetails: ErrorDetails? = when (action.transactionState) {
                TransactionState.APPROVED -> null
                TransactionState.DECLINED -> {
                    if (messageContainsWordApproved) {
                        errorMessage = Messages.Error.TERMINAL_REPORTED_DECLINE.translated()
                    }
                    TransactionErrorDetails.ChargeDeclined(chargeResultMessage = errorMessage)
                }
                TransactionState.ERROR -> {
                    if (messageContainsWordApproved) {
                        errorMessage = Messages.Error.TERMINAL_REPORTED_ERROR.translated()
                    }
                    Unclassified.TransactionError(-errorMessage, null)
                }
                TransactionState.ABORTED -> {
                    if (messageContainsWordApproved) {
                        errorMessage = Messages.Error.TERMINAL_REPORTED_ERROR.translated()
                    }
                    Cancelled.ByTerminal(null)
                }
                else -> {
                    if (messageContainsWordApproved) {
                        errorMessage = Messages.Error.TERMINAL_REPORTED_ERROR.translated()
                    }
                    Unclassified.Unknown(-errorMessage, null)
                }
            }

            // stateWhenOccurred records the state before this update. Because a null errorDetails
            // maps to a null transactionError, an APPROVED end clears any earlier error on the
            // transaction.
            val newTransaction = state.transaction.copy(
                state = action.transactionState,
                onoTransactionResult = action.result,
                internalDescription = errorMessage,
                transactionError = errorDetails?.let {
                    TransactionError(
                        stateWhenOccurred = state.transaction.state,
                        errorDetails = it
                    )
                },
            )
            return StateMachineResult(
                newStore = state.copy(
                    transaction = newTransaction,
                    statelessTransaction = false,
                ),
                commands = listOf(
                    TransactionCommands.TransactionCompleted(
                        transaction = newTransaction,
                        terminal = state.terminal,
                    )
                )
            )
        }
    }

    /**
     * A successful terminal update changes nothing here. A failed one is raised as an UpdateFailed
     * error naming the installation and carrying the terminal's message. With no transaction, that
     * error ends up as a plain TransactionError command in transactionErrorOccurred.
     */
    private fun updateFinished(
        state: TransactionStateData,
        action: TerminalCommands.UpdateFinished
    ): StateMachineResult<TransactionStateData> =
        if (action.wasSuccessful) {
            StateMachineResult(
                newStore = state,
                commands = null,
            )
        } else {
            dispatchTransactionErrorOccurred(
                state = state,
                errorDetails = TerminalError.UpdateFailed(
                    installation = action.availableUpdate.installation,
                    userDescription = action.errorMessage,
                ),
            )
        }

    /**
     * A completed transaction is dropped from the store, while an unfinished one is kept, so
     * clearing stale state never removes a payment in progress. The terminal, config and flags are
     * left as they are.
     */
    private fun clearStaleState(
        state: TransactionStateData,
    ): StateMachineResult<TransactionStateData> =
        StateMachineResult(
            newStore = state.copy(
                transaction = state.transaction?.let {
                    if (!it.isCompleted) {
                        state.transaction
                    } else {
                        null
                    }
                },
            ),
            commands = null,
        )

    /**
     * Shows PIN progress as masked stars; for example, enteredDigits = 4 gives 'PIN ENTRY: ****'.
     * Elvis binds tighter than 'in', so a missing transaction is tested as ERROR against
     * pinEntryStates.
     */
    private fun transactionPinDigitEntered(
        state: TransactionStateData,
        action: TransactionActions.PinDigitEntered,
    ): StateMachineResult<TransactionStateData> =
        if (state.transaction?.state ?: TransactionState.ERROR in TransactionState.pinEntryStates) {
            StateMachineResult(
                newStore = state.copy(
                    transaction = state.transaction?.copy(
                        internalDescription = "PIN ENTRY: ${"*".repeat(action.enteredDigits)}",
                    )
                ),
                commands = null
            )
        } else {
            dispatchTransactionNotInExpectedState(TransactionState.pinEntryStates, state, action)
        }

    /**
     * This timer is scheduled 90_000 ms after selection began, in transactionAwaitingEMVSelection.
     * It ends the transaction with a timeout only while the state is still SELECT_EMV_APP. If a
     * choice arrived first the state has moved on and the late timer is ignored.
     */
    private fun transactionEMVAppSelectionTimeout(
        state: TransactionStateData,
        action: TransactionActions.AppSelectionTimeout,
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(
            TransactionState.SELECT_EMV_APP,
        )

        return if (state.transaction?.state in validStates) {
            dispatchTransactionErrorOccurred(
                state = state,
                errorDetails = TimedOut.DuringApplicationSelection(null),
            )
        } else {
            StateMachineResult(newStore = state, commands = null)
        }
    }

    /**
     * The card reader made the EMV application choice itself. The transaction moves to
     * EMV_APP_SELECTED, the waiting task ends, and the selection timer is cancelled by naming an
     * AppSelectionTimeout for the same client id. Unlike a choice made in the app, nothing is sent
     * to the terminal.
     */
    private fun transactionEMVAppSelectedOnAppOnReader(
        state: TransactionStateData,
        action: TransactionActions.EMVAppSelectedOnReader,
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(TransactionState.SELECT_EMV_APP)
        return if (
            state.transaction != null && state.transaction.state in validStates
        ) {
            StateMachineResult(
                newStore = state.copy(
                    transaction = state.transaction.copy(
                        state = TransactionState.EMV_APP_SELECTED
                    )
                ),
                commands = listOf(
                    ActivityTimelineActions.TaskEnded(
                        taskName = ActivityTaskName.AWAITING_EMV_APP_SELECTION
                    ),
                    TimingCommands.CancelScheduledDispatch(
                        scheduledAction = TransactionActions.AppSelectionTimeout(
                            clientTransactionId = state.transaction.clientTransactionId,
                        )
                    )
                ),
            )
        } else {
            // A repeated reader selection after the state has already reached EMV_APP_SELECTED is
            // ignored rather than raised as a wrong-state error.
            if (state.transaction?.state == TransactionState.EMV_APP_SELECTED) {
                StateMachineResult(newStore = state, commands = null)
            } else {
                dispatchTransactionNotInExpectedState(
                    expectedStates = validStates,
                    state = state,
                    action = action,
                )
            }
        }
    }

    /**
     * A chip card was swiped, so the next prompt is limited to INSERT_ONLY and a SWIPE entry is
     * appended to the fallback history, which starts empty when null. No state check is made and
     * no command is sent. With no transaction, the store keeps null.
     */
    private fun chipCardSwiped(
        state: TransactionStateData,
    ): StateMachineResult<TransactionStateData> =
        StateMachineResult(
            newStore = state.copy(
                transaction = state.transaction?.copy(
                    cardPresentationMode = CardPromptMode.INSERT_ONLY,
                    fallbackHistory = state.transaction.fallbackHistory.orEmpty() +
                        FallbackEntry(
                            fallbackFrom = PresentationMode.SWIPE,
                            fallbackReason = "Chip card was swiped, ask user to insert card",
                        ),
                ),
            ),
            commands = null,
        )

    /**
     * Replaces the whole TerminalConfig. Its nfcLimitInCents is read by the start validation and
     * its fallbackOn05 by checkSwitchFallbackRequired.
     */
    fun terminalConfigUpdated(
        state: TransactionStateData,
        action: TerminalActions.SetTerminalConfig
    ): StateMachineResult<TransactionStateData> =
        StateMachineResult(
            newStore = state.copy(terminalConfig = action.config),
            commands = null
        )

    /**
     * Convenience read for callers that hold the whole store map: getStoreData(state) yields this
     * machine's data, and its transaction is returned, null when there is none.
     */
    fun getTransaction(state: Map<String, StoreData>): Transaction? =
        getStoreData(state).transaction

    /**
     * A failure to post the signature is handed on as a FinalizationFailed for the stored switch
     * id, so finalizationFailed treats it like any other finalization failure. Because the id is
     * the stored one, that handler's foreign-id check passes. This handler itself only ends the
     * POSTING_SIGNATURE task.
     */
    private fun signatureSubmissionFailed(
        state: TransactionStateData,
        action: TransactionActions.SignatureSubmissionFailed
    ): StateMachineResult<TransactionStateData> =
        StateMachineResult(
            newStore = state,
            commands = listOf(
                ActivityTimelineActions.TaskEnded(
                    taskName = ActivityTaskName.POSTING_SIGNATURE,
                ),
                TransactionActions.FinalizationFailed(
                    state.transaction?.switchTransactionId,
                    action.errorDetails,
                    false,
                    0,
                ),
            )
        )

    /**
     * Runs after the signature was accepted. The transaction takes the state named by the earlier
     * chargeResult, parsed with TransactionState.fromStringOrNull, and completion is queued. Both
     * a stored result and the SUBMITTING_SIGNATURE state are required. A chargeResult that is
     * absent or does not parse gives a NoAuthResponse error instead.
     */
    private fun signatureSubmitted(
        state: TransactionStateData,
        action: TransactionActions.SignatureSubmitted
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(TransactionState.SUBMITTING_SIGNATURE)
        return if (state.transaction?.onoTransactionResult != null && state.transaction.state in validStates) {
            val transactionState =
                state.transaction.onoTransactionResult.chargeResult
                    ?.let { TransactionState.fromStringOrNull(it) }

            transactionState?.let {
                state.transaction.copy(
                    state = transactionState,
                )
            }?.run {
                StateMachineResult(
                    newStore = state.copy(
                        transaction = this
                    ),
                    commands = listOf(
                        ActivityTimelineActions.TaskEnded(
                            taskName = ActivityTaskName.POSTING_SIGNATURE,
                        ),
                        TransactionActions.TransactionCompleted(
                            methodName = "signatureSubmitted",
                        )
                    )
                )
            } ?: dispatchTransactionErrorOccurred(
                state = state,
                errorDetails = TransactionErrorDetails.NoAuthResponse(null),
            )
        } else {
            dispatchTransactionNotInExpectedState(
                expectedStates = validStates,
                state = state,
                action = action,
            )
        }
    }

    /**
     * Sends the captured signature to the switch, from PROCESSING or SIGNATURE_PROVIDED. On
     * success the state becomes SUBMITTING_SIGNATURE, the state that signatureSubmitted requires,
     * and the AWAITING_SIGNATURE task ends.
     */
    private fun submitSignature(
        state: TransactionStateData,
        action: TransactionActions.SubmitSignature
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(TransactionState.PROCESSING, TransactionState.SIGNATURE_PROVIDED)
        return if (state.transaction?.state in validStates) {

            // A missing switch transaction id, or a missing signature below, returns from the
            // whole function at once with an error that does not request an abort.
            val transactionId = state.transaction?.switchTransactionId ?: return dispatchTransactionErrorOccurred(
                state = state,
                errorDetails = Invalid.TransactionId(),
            )

            val signature = state.transaction.signature ?: return dispatchTransactionErrorOccurred(
                state = state,
                errorDetails = TransactionErrorDetails.SignatureMissing(),
            )

            StateMachineResult(
                newStore = state.copy(
                    transaction = state.transaction.copy(
                        state = TransactionState.SUBMITTING_SIGNATURE
                    )
                ),
                commands = listOf(
                    ActivityTimelineActions.TaskEnded(
                        taskName = ActivityTaskName.AWAITING_SIGNATURE,
                    ),
                    TransactionCommands.SubmitSignature(
                        clientTransactionId = state.transaction.clientTransactionId,
                        switchTransactionId = transactionId,
                        sdkTransactionId = state.transaction.sdkTransactionId,
                        signature = signature,
                        terminal = state.terminal,
                    ),
                    ActivityTimelineActions.SaveTransactionDebugData(
                        transaction = state.transaction,
                        terminal = state.terminal,
                    )
                )
            )
        } else {
            dispatchTransactionNotInExpectedState(validStates, state, action)
        }
    }

    /**
     * This timer comes from the signature prompt. It acts only while the transaction is still in
     * SIGNATURE_REQUIRED with a stored result, meaning no signature arrived.
     * transactionSignatureProvidedContinuation cancels it, and once the state has moved on, a late
     * firing is ignored.
     */
    private fun submitSignatureTimeout(
        state: TransactionStateData,
        action: TransactionActions.SubmitSignatureTimeout
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(TransactionState.SIGNATURE_REQUIRED)

        return if (state.transaction?.onoTransactionResult != null && state.transaction.state in validStates) {
            dispatchTransactionErrorOccurred(
                state = state,
                errorDetails = TimedOut.DuringSignature(null),
            )
        } else {
            StateMachineResult(newStore = state, commands = null)
        }
    }

    /**
     * Sends the confirm or reject to the switch. FINALIZING is a valid state so that a retry from
     * retryAuthOrFinalization, or the reversal path in transactionFinalizationTLV, can enter here
     * again. Missing data is reported as FinalizationFailed rather than as a general error, so
     * finalizationFailed's void and reversal prompt still apply.
     */
    private fun finalizeTransaction(
        state: TransactionStateData,
        action: TransactionActions.FinalizeTransaction
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(
            TransactionState.PROCESSING,
            TransactionState.SIGNATURE_SUBMITTED,
            TransactionState.FINALIZING,
        )
        return if (state.transaction?.state in validStates) {
            // With no switch id, the failure carries a null id, which makes finalizationFailed
            // skip its foreign-transaction check.
            val transactionId = state.transaction?.switchTransactionId ?: return StateMachineResult(
                newStore = state,
                commands = listOf(
                    TransactionActions.FinalizationFailed(
                        null,
                        Invalid.TransactionId(),
                        false,
                        0,
                    ),
                )
            )

            val finalizationData = state.transaction.finalizationData
                ?: return StateMachineResult(
                    newStore = state,
                    commands = listOf(
                        TransactionActions.FinalizationFailed(
                            transactionId,
                            TransactionErrorDetails.FinalizationDataMissing(null),
                            false,
                            0,
                        )
                    )
                )

            // The switch is told APPROVED only for FinalizeState.CONFIRM; REJECT and any other
            // value send DECLINED. The stored state stays FINALIZING until FinalizationResponse
            // supplies the final one.
            val finalizeState = when (finalizationData.finalizeState) {
                FinalizeState.CONFIRM -> TransactionState.APPROVED
                else -> TransactionState.DECLINED
            }

            StateMachineResult(
                newStore = state.copy(
                    transaction = state.transaction.copy(
                        state = TransactionState.FINALIZING,
                    )
                ),
                commands = listOf(
                    ActivityTimelineActions.SaveTransactionDebugData(
                        transaction = state.transaction,
                        terminal = state.terminal,
                    ),
                    TransactionCommands.FinalizeTransaction(
                        clientTransactionId = state.transaction.clientTransactionId,
                        switchTransactionId = transactionId,
                        sdkTransactionId = state.transaction.sdkTransactionId,
                        switchTransactionState = finalizeState,
                        finalizationData = finalizationData,
                    ),
                )
            )
        } else {
            dispatchTransactionNotInExpectedState(validStates, state, action)
        }
    }

    /**
     * Handles a cancel request. With no transaction it does nothing, and a transaction whose
     * isAbortable is false only gets a logged warning. An abortable transaction takes one of three
     * routes, depending on whether a signature is pending and whether a switch transaction id
     * exists.
     */
    private fun transactionAbortAttempt(
        state: TransactionStateData,
        action: TransactionActions.AbortTransaction,
    ): StateMachineResult<TransactionStateData> {
        if (state.transaction == null) {
            return StateMachineResult(
                newStore = state,
                commands = null,
            )
        }

        return if (state.transaction.isAbortable) {
            // While a signature is pending, the cancel goes to the switch as a REJECT finalization
            // with ABORTED as the switch state, provided a switch transaction id exists. Without
            // one, it becomes a SignatureCaptureCancelled error.
            if (state.transaction.state == TransactionState.SIGNATURE_REQUIRED) {
                val maybeTransactionId = state.transaction.switchTransactionId
                if (maybeTransactionId == null) {
                    dispatchTransactionErrorOccurred(
                        state = state,
                        errorDetails = TransactionErrorDetails.SignatureCaptureCancelled(null)
                    )
                } else {
                    val reason = "Transaction cancelled while asking for signature"
                    // The stored error is Cancelled.ByApp, recorded as occurring in
                    // SIGNATURE_REQUIRED. The state moves to FINALIZING, which
                    // transactionFinalizationResponse requires when the switch replies.
                    StateMachineResult(
                        newStore = state.copy(
                            transaction = state.transaction.copy(
                                state = TransactionState.FINALIZING,
                                transactionError = TransactionError(
                                    stateWhenOccurred = TransactionState.SIGNATURE_REQUIRED,
                                    errorDetails = Cancelled.ByApp(debuggingInfo = reason)
                                ),
                                internalDescription = reason,
                            )
                        ),
                        commands = listOf(
                            TransactionCommands.FinalizeTransaction(
                                clientTransactionId = state.transaction.clientTransactionId,
                                switchTransactionId = maybeTransactionId,
                                sdkTransactionId = state.transaction.sdkTransactionId,
                                switchTransactionState = TransactionState.ABORTED,
                                finalizationData = FinalizationData(
                                    tlv = null,
                                    finalizeState = FinalizeState.REJECT,
                                ),
                            )
                        ),
                    )
                }
            } else {
                // Every other abortable state is handled by transactionAbortAttemptContinuation.
                // The lambda is built first but runs only inside
                // givenTerminalAndTransactionArePresent, once both the terminal and the
                // transaction are known to exist.
                transactionAbortAttemptContinuation(state, action).let {
                    givenTerminalAndTransactionArePresent(
                        state = state,
                        errorMessagePrefix = ErrorPrefix.unableToAbortTransaction,
                        continuation = it,
                    )
                }
            }
        } else {
            Logger.w(tag(), Messages.Internal.unabortableState(state.transaction.state))
            StateMachineResult(newStore = state, commands = null)
        }
    }

    /**
     * Final step of a cancel. A missing transaction becomes an error. An already completed one
     * just queues TransactionCompleted again, which transactionCompleted suppresses if it was
     * already reported. Otherwise the transaction becomes ABORTED.
     */
    private fun transactionAborted(
        state: TransactionStateData,
        action: TransactionActions.TransactionCancelled,
    ): StateMachineResult<TransactionStateData> {
        if (state.transaction == null) {
            return dispatchTransactionErrorOccurred(
                state = state,
                errorDetails = TransactionErrorDetails.TransactionAborted(Messages.Error.NO_TRANSACTION, null),
            )
        } else if (state.transaction.isCompleted) {
            return StateMachineResult(
                newStore = state,
                commands = listOf(
                    TransactionActions.TransactionCompleted(
                        methodName = "transactionAborted: transaction-already-completed",
                    )
                )
            )
        } else {
            // The error is chosen in this order: the action's cancelledDetails, then an error
            // already on the transaction, such as the one transactionAbortAttemptContinuation
            // stored when entering ABORTING, then Cancelled.ByTerminal with the action message. So
            // a reason given at abort time survives a terminal reply that carries no details.
            val error = if (action.cancelledDetails != null) {
                TransactionError(
                    stateWhenOccurred = state.transaction.state,
                    errorDetails = action.cancelledDetails,
                )
            } else if (state.transaction.transactionError != null) {
                state.transaction.transactionError
            } else {
                TransactionError(
                    stateWhenOccurred = state.transaction.state,
                    errorDetails = Cancelled.ByTerminal(debuggingInfo = action.message),
                )
            }

            // A null action message keeps the previous internalDescription.
            val updatedTransaction = state.transaction.copy(
                state = TransactionState.ABORTED,
                internalDescription = action.message
                    ?: state.transaction.internalDescription,
                transactionError = error,
            )

            return StateMachineResult(
                newStore = state.copy(
                    transaction = updatedTransaction
                ),
                commands = listOf(
                    TransactionActions.TransactionCompleted(
                        methodName = "transactionAborted",
                    )
                )
            )
        }
    }

    /**
     * Interprets the authorization result in CHECK_SWITCH_FALLBACK and picks exactly one next
     * step. The tests run in this order: repeated fallback code, missing ISO code, configured
     * fallback, switch fallback code, decline, ISO code versus charge result mismatch, missing
     * issuer data, swipe, and finally ARPC submission. Because the fallback tests return first, a
     * code that allows fallback never reaches the decline branch.
     */
    private fun checkSwitchFallbackRequired(
        state: TransactionStateData,
        action: TransactionActions.CheckSwitchFallbackRequired
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(TransactionState.CHECK_SWITCH_FALLBACK)
        if (state.transaction?.state !in validStates) {
            return dispatchTransactionNotInExpectedState(validStates, state, action)
        }

        // A transaction with no presentation type yet cannot be judged, so it is treated like a
        // wrong state.
        state.transaction?.type
            ?: return dispatchTransactionNotInExpectedState(validStates, state, action)

        // responseCode is null both when no ISO code came back and when the code is not one
        // IsoResponseCode recognises. The raw string is read again below to tell the two cases
        // apart.
        val responseCode =
            state.transaction.onoTransactionResult?.isoResponseCode?.let { responseCode ->
                IsoResponseCode.maybeIsoResponseCodeFromCode(responseCode)
            }

        // The charge result is parsed once here and read only by the mismatch check further down.
        // A string that TransactionState does not recognise gives null.
        val chargeResult =
            state.transaction.onoTransactionResult?.chargeResult?.let { chargeResult ->
                TransactionState.fromStringOrNull(chargeResult)
            }

        if (responseCode != null) {
            // Each fallback appends a colon and the code to the client id, so finding the current
            // code among the colon-separated parts means this fallback was already tried. For
            // example, id 'tx1' falls back on code R1 to 'tx1:R1'. If R1 returns, the split gives
            // ['tx1', 'R1'] and the transaction is aborted with RepeatingFallbackCode.
            val repeatingCode = responseCode.takeIf {
                state.transaction.clientTransactionId
                    .split(":")
                    .filter { status ->
                        status == responseCode.code
                    }
                    .isNotEmpty()
            }

            repeatingCode?.let { code ->
                val fallbackMessage =
                    IsoResponseCode.responseCodeTranslatableMap[code.code]?.translated()
                return dispatchTransactionErrorOccurred(
                    state = state,
                    errorDetails = SwitchReject.RepeatingFallbackCode(
                        isoResponseCode = responseCode,
                        userDescription = fallbackMessage.rem(Messages.Error.UNKNOWN_ERROR_OCCURRED),
                    ),
                    shouldAbortTransaction = true,
                )
            }
        }

        // With no raw ISO code the result goes out as AuthorizationFailed, which aborts, and the
        // switch's errorMessage or chargeResultMessage is kept as debugging info. Past this point
        // the raw code is known to be present.
        if (state.transaction.onoTransactionResult?.isoResponseCode == null) {
            return StateMachineResult(
                newStore = state,
                commands = listOf(
                    TransactionActions.AuthorizationFailed(
                        errorDetails = SwitchReject.IsoResponseCodeMissing(
                            debuggingInfo = state.transaction.onoTransactionResult?.errorMessage
                                ?: state.transaction.onoTransactionResult?.chargeResultMessage
                        )
                    )
                ),
            )
        }

        // fallbackOn05 from the terminal config is passed to shouldFallback. When it allows
        // fallback, the client id gets the code suffix, and TransactionFallback carries the code's
        // message and new card prompt mode for the same presentation type.
        val shouldFallback = responseCode?.shouldFallback(state.terminalConfig.fallbackOn05) == true
        if (shouldFallback) {
            return StateMachineResult(
                newStore = state.copy(
                    transaction = state.transaction.fallbackTransaction(
                        isoResponseCode = state.transaction.onoTransactionResult.isoResponseCode,
                    )
                ),
                commands = listOf(
                    TransactionActions.TransactionFallback(
                        message = responseCode.fallbackMessage,
                        presentationMode = state.transaction.type,
                        newCardPromptMode = responseCode.fallbackCardPromptMode,
                    )
                ),
            )
        }

        // Switch-driven fallback codes are refused for CHIP transactions with
        // FallbackFromChipForbidden. Other types fall back exactly as in the configured case
        // above.
        val isOnoSwitchFallbackCode = responseCode?.isOnoSwitchFallbackCode == true
        if (isOnoSwitchFallbackCode) {
            if (state.transaction.type == PresentationMode.CHIP) {
                return dispatchTransactionErrorOccurred(
                    state = state,
                    errorDetails = SwitchReject.FallbackFromChipForbidden(
                        isoResponseCode = responseCode,
                    ),
                )
            } else {
                return StateMachineResult(
                    newStore = state.copy(
                        transaction = state.transaction.fallbackTransaction(
                            isoResponseCode = state.transaction.onoTransactionResult.isoResponseCode,
                        )
                    ),
                    commands = listOf(
                        TransactionActions.TransactionFallback(
                            message = responseCode.fallbackMessage,
                            presentationMode = state.transaction.type,
                            newCardPromptMode = responseCode.fallbackCardPromptMode,
                        ),
                    )
                )
            }
        }

        // '!= false' also catches a null responseCode, so a raw code that IsoResponseCode does not
        // recognise is handled as a switch decline. The decline message is the translated text
        // mapped to the raw code, or the switch's chargeResultMessage when there is none.
        if (responseCode?.isNotApprovedAuthorization != false) {
            val message = (IsoResponseCode.responseCodeTranslatableMap[state.transaction.onoTransactionResult.isoResponseCode])?.translated().let {
                it ?: state.transaction.onoTransactionResult.chargeResultMessage
            }
            return StateMachineResult(
                newStore = state,
                commands = listOf(
                    TransactionActions.TransactionDeclinedBySwitch(
                        isoCode = state.transaction.onoTransactionResult.isoResponseCode,
                        chargeMessage = message,
                    )
                )
            )
        }

        // An approving ISO code paired with a charge result other than APPROVED, including one
        // that did not parse, is inconsistent. The transaction is aborted with
        // IsoCodeAndChargeResultMismatch rather than continued.
        if (chargeResult != TransactionState.APPROVED) {
            return dispatchTransactionErrorOccurred(
                state = state,
                errorDetails = SwitchReject.IsoCodeAndChargeResultMismatch(
                    isoResponseCode = state.transaction.onoTransactionResult.isoResponseCode,
                    chargeResult = chargeResult,
                ),
                shouldAbortTransaction = true,
            )
        }

        val issuerResponseData =
            state.transaction.onoTransactionResult.paymentInfo?.cardInfo?.issuerResponseData
                // Without issuer response data, fail if an ARPC is required, otherwise go on to the signature check
                ?: run {
                    // isArpcRequired is decided from the terminal model and the presentation type;
                    // with no terminal, a null model is passed.
                    if (OnoTransactionUtils.isArpcRequired(state.terminal?.model, state.transaction.type)) {
                        return dispatchTransactionErrorOccurred(
                            state = state,
                            errorDetails = SwitchReject.ArpcMissing(
                                isoResponseCode = state.transaction.onoTransactionResult.isoResponseCode,
                            ),
                            shouldAbortTransaction = true,
                        )
                    } else {
                        // With no ARPC required and no issuer data sent, the flow goes straight to
                        // the signature check in PROCESSING.
                        return dispatchCheckSignatureRequirement(
                            state = state,
                        )
                    }
                }

        // Swipe transactions skip the ARPC even when the switch sent issuer data. Other types pass
        // it to the card through the continuation, which needs both a terminal and a transaction.
        return if (state.transaction.type == PresentationMode.SWIPE) {
            Logger.w(
                tag = tag(),
                message = "ARPC is ignored because it's not expected for a swipe transaction"
            )
            dispatchCheckSignatureRequirement(state = state)
        } else {
            givenTerminalAndTransactionArePresent(
                state = state,
                errorMessagePrefix = ErrorPrefix.unableToProcessAuthResponse,
                continuation = {
                    checkSwitchFallbackRequiredContinuation(
                        state = state,
                        issuerResponseData = issuerResponseData,
                    )
                }
            )
        }
    }

    /**
     * Merges the switch's authorization result into the transaction. Responses are matched on
     * clientTransactionId before anything else. Late or repeated responses are sorted out by the
     * branches after the AUTHORIZING case.
     */
    private fun transactionAuthorizationResponse(
        state: TransactionStateData,
        action: TransactionActions.AuthorizationResponse
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(TransactionState.AUTHORIZING)
        return if (state.transaction == null) {
            Logger.w(tag(), "Transaction is null")
            dispatchTransactionNotInExpectedState(validStates, state, action)
        } else if (state.transaction.clientTransactionId != action.onoTransactionResult.clientTransactionId) {
            StateMachineResult(
                newStore = state,
                commands = listOf(
                    ActivityTimelineActions.SaveTransactionDebugData(
                        transaction = state.transaction,
                        terminal = state.terminal,
                    ),
                    ActivityTimelineActions.EventOccurred(
                        event = ActivityEvent(
                            title = ActivityEventName.ACTIVITY_EVENT_FOR_UNKNOWN_TRANSACTION,
                            description = Messages.Internal.foreignChargeResult(action.onoTransactionResult.clientTransactionId),
                            color = "yellow",
                        )
                    )
                )
            )
        } else if (state.transaction.state in validStates) {
            // In AUTHORIZING, the result is stored, the switch id is taken from it and the
            // description is cleared. A normal transaction moves to CHECK_SWITCH_FALLBACK and
            // queues CheckSwitchFallbackRequired. A transaction flagged stateless moves to
            // STATELESS_PROCESSING instead.
            val newState =
                if (state.statelessTransaction) TransactionState.STATELESS_PROCESSING else TransactionState.CHECK_SWITCH_FALLBACK

            // terminalUpdateAvailable is raised for normal transactions when the switch flags an
            // update or answers with the Z1_UPDATE_REQUIRED code; transactionCompleted acts on it
            // later. SaveTransactionDebugData receives the transaction as it was before this
            // merge.
            StateMachineResult(
                newStore = state.copy(
                    transaction = state.transaction.copy(
                        state = state.transaction.state.stateIfNotStateless(newState),
                        onoTransactionResult = action.onoTransactionResult,
                        switchTransactionId = action.onoTransactionResult.switchTransactionId,
                        internalDescription = null,
                    ),
                    terminalUpdateAvailable =
                        !state.statelessTransaction
                            && (
                            action.onoTransactionResult.updateAvailable == true ||
                                action.onoTransactionResult.isoResponseCode ==
                                IsoResponseCode.Z1_UPDATE_REQUIRED.code
                            ),
                ),
                commands = listOf(
                    ActivityTimelineActions.SaveTransactionDebugData(
                        transaction = state.transaction,
                        terminal = state.terminal,
                    ),
                    ActivityTimelineActions.TaskEnded(
                        taskName = ActivityTaskName.AUTHORIZING,
                    ),
                    TransactionActions.CheckSwitchFallbackRequired(),
                ).filterNot {
                    // For stateless transactions this drops only the fallback check; the debug
                    // save and the end of the AUTHORIZING task still happen.
                    state.statelessTransaction && it is TransactionActions.CheckSwitchFallbackRequired
                }
            )

        } else if (
            state.transaction.onoTransactionResult != null &&
            action.onoTransactionResult.chargeResult != ChargeResult.CHARGE_PENDING.value
        ) {
            // A result is already stored and this one is not CHARGE_PENDING, so it is treated as a
            // repeat and ignored without any state change.
            StateMachineResult(
                newStore = state,
                commands = null
            )
        } else if (action.onoTransactionResult.chargeResult == ChargeResult.CHARGE_APPROVED_CONFIRMED.name) {
            // An approved-and-confirmed charge arriving outside AUTHORIZING is a wrong-state error
            // that also adds a BackgroundVoidTransaction for the stored transaction, through
            // shouldVoid.
            dispatchTransactionNotInExpectedState(
                expectedStates = validStates,
                state = state,
                action = action,
                shouldVoid = true,
            )
        } else {
            dispatchTransactionNotInExpectedState(validStates, state, action)
        }
    }

    /**
     * Mirrors transactionAborted for a timeout. A missing transaction is an error, and a completed
     * one queues TransactionCompleted again. Otherwise the state becomes ABORTED, not ERROR. The
     * error is chosen from timeOutDetails first, then an existing error, then Cancelled.ByTerminal
     * with the action message.
     */
    private fun transactionTimeOut(
        state: TransactionStateData,
        action: TransactionActions.TransactionTimeOut,
    ): StateMachineResult<TransactionStateData> {
        if (state.transaction == null) {
            return dispatchTransactionErrorOccurred(
                state = state,
                errorDetails = TransactionErrorDetails.TransactionAborted(Messages.Error.NO_TRANSACTION, null),
            )
        } else if (state.transaction.isCompleted) {
            return StateMachineResult(
                newStore = state,
                commands = listOf(
                    TransactionActions.TransactionCompleted(
                        methodName = "transactionTimedOut: transaction-already-completed",
                    )
                )
            )
        } else {
            val error = if (action.timeOutDetails != null) {
                TransactionError(
                    stateWhenOccurred = state.transaction.state,
                    errorDetails = action.timeOutDetails!!,
                )
            } else if (state.transaction.transactionError != null) {
                state.transaction.transactionError
            } else {
                TransactionError(
                    stateWhenOccurred = state.transaction.state,
                    errorDetails = Cancelled.ByTerminal(debuggingInfo = action.message),
                )
            }

            val updatedTransaction = state.transaction.copy(
                state = TransactionState.ABORTED,
                internalDescription = action.message
                    ?: state.transaction.internalDescription,
                transactionError = error,
            )

            return StateMachineResult(
                newStore = state.copy(
                    transaction = updatedTransaction
                ),
                commands = listOf(
                    TransactionActions.TransactionCompleted(
                        methodName = "transactionTimedOut",
                    )
                )
            )
        }
    }

    /**
     * Handles a decline raised by the terminal or the card. With no transaction it is logged and
     * ignored. The decline is recorded only once: if the transaction is already DECLINED, its
     * state, description and error are kept.
     */
    private fun transactionDeclinedByTerminalOrCard(
        state: TransactionStateData,
        action: TransactionActions.TransactionDeclinedByTerminalOrCard
    ): StateMachineResult<TransactionStateData> =
        if (state.transaction == null) {
            Logger.w(
                tag(),
                "Ignore the decline from terminal or card because there's NO ongoing transaction"
            )
            StateMachineResult(
                newStore = state,
                commands = null,
            )
        } else {
            val message = action.message ?: state.transaction.internalDescription
            val errorDetails = Declined.ByTerminalOrCard(debuggingInfo = message)
            val newState =
                if (state.transaction.state == TransactionState.DECLINED) {
                    state.transaction
                } else {
                    // The description comes from the new decline details, and stateWhenOccurred
                    // keeps the state the transaction had before the decline.
                    state.transaction.copy(
                        state = TransactionState.DECLINED,
                        internalDescription = errorDetails.userDescription,
                        transactionError = TransactionError(
                            stateWhenOccurred = state.transaction.state,
                            errorDetails = errorDetails,
                        ),
                    )
                }

            // A chip transaction that already has a switch id gets a REJECT finalization, with
            // DECLINED as the switch state, and waits in FINALIZING for the reply. Every other
            // decline completes at once.
            if (state.transaction.type?.isChip == true && state.transaction.switchTransactionId != null) {
                val finalizationData = FinalizationData(
                    tlv = null,
                    finalizeState = FinalizeState.REJECT
                )
                StateMachineResult(
                    newStore = state.copy(
                        transaction = newState.copy(
                            state = TransactionState.FINALIZING,
                            finalizationData = finalizationData,
                        )
                    ),
                    commands = listOf(
                        TransactionCommands.FinalizeTransaction(
                            clientTransactionId = newState.clientTransactionId,
                            switchTransactionId = state.transaction.switchTransactionId,
                            sdkTransactionId = newState.sdkTransactionId,
                            switchTransactionState = TransactionState.DECLINED,
                            finalizationData = finalizationData,
                        )
                    )
                )
            } else {
                StateMachineResult(
                    newStore = state.copy(
                        transaction = newState
                    ),
                    commands = listOf(
                        TransactionActions.TransactionCompleted(
                            methodName = "transactionDeclinedByTerminalOrCard",
                        )
                    )
                )
            }
        }

    /**
     * Starts a transaction. Only one may be in flight: an existing transaction that is neither a
     * fallback nor completed gives a TransactionInflight error. A fallback passes this check
     * because transactionFallback sets the old transaction to FALLBACK before it queues
     * InitializeTransaction again.
     */
    private fun transactionInitializing(
        state: TransactionStateData,
        action: TransactionActions.InitializeTransaction,
    ): StateMachineResult<TransactionStateData> {
        return if (state.transaction != null && !state.transaction.isFallbackOrCompleted) {
            dispatchTransactionErrorOccurred(
                state = state,
                errorDetails = TransactionErrorDetails.TransactionInflight(
                    transaction = state.transaction,
                ),
            )
        } else {
            // The continuation that builds the new transaction runs only if
            // givenValidStartTransactionData accepts the request.
            transactionInitializingContinuation(
                action = action,
                state = state,
            ).let {
                givenValidStartTransactionData(
                    state = state,
                    action = action,
                    startTransactionFunction = it,
                )
            }
        }
    }

    /**
     * Validates a start request and derives the currency and card prompt mode before calling
     * startTransactionFunction. The checks run in a fixed order and the first failure wins. Each
     * failure ends in startTransactionFailed with the store unchanged.
     */
    private fun givenValidStartTransactionData(
        state: TransactionStateData,
        action: TransactionActions.InitializeTransaction,
        startTransactionFunction: (
            amountInCents: Long,
            referenceNumber: String,
            currency: OnoCurrency,
            cardPromptMode: CardPromptMode
        ) -> StateMachineResult<TransactionStateData>
    ): StateMachineResult<TransactionStateData> {
        // An unknown currency code gives null, which also leaves cardPromptMode null. The currency
        // check comes first, so the error names the currency rather than the prompt mode.
        val currency = OnoCurrency.valueOrNull(action.currency)
        // The prompt mode is first narrowed to what the terminal model supports, giving null when
        // unsupported. If it allows tap and the amount exceeds the NFC limit, tap is removed. The
        // limit is the terminal config's, or the currency's when unset. For example, with a
        // 50_000-cent limit, 60_000 cents switches to the no-tap mode, while 50_000 keeps tap
        // because the test is strictly greater.
        val cardPromptMode = currency?.let {
            OnoTransactionUtils.getTerminalCompatibleCardPromptMode(
                action.terminal.model, action.cardPresentationMode
            )?.let { cardPromptMode ->
                if (cardPromptMode.canTapCard()) {
                    val nfcLimitInCents =
                        state.terminalConfig.nfcLimitInCents ?: currency.nfcLimitInCents
                    if (action.amountInCents > nfcLimitInCents) {
                        CardPromptMode.noTapEquivalentCardPromptMode(cardPromptMode)
                    } else {
                        cardPromptMode
                    }
                } else {
                    cardPromptMode
                }
            }
        }

        return when {
            // The amount must be above zero, the tip at least zero, and the tip strictly below the
            // amount. For example, an amount of 1_000 with a tip of 1_000 fails, while a tip of
            // 999 passes.
            action.amountInCents <= 0L -> {
                startTransactionFailed(
                    state = state,
                    errorMessage = Messages.Error.AMOUNT_LESS_OR_EQUAL_TO_ZERO,
                )
            }
            action.tipAmountInCentsIncludedInAmount < 0 -> {
                startTransactionFailed(
                    state = state,
                    errorMessage = Messages.Error.TIP_AMOUNT_LESS_THAN_ZERO,
                )
            }
            action.amountInCents <= action.tipAmountInCentsIncludedInAmount -> {
                startTransactionFailed(
                    state = state,
                    errorMessage = Messages.Error.TIP_AMOUNT_GREATER_OR_EQUAL_TO_TRANSACTION_AMOUNT,
                )
            }
            currency == null -> {
                startTransactionFailed(
                    state = state,
                    errorMessage = Messages.Error.transactionFailedWithInvalidCurrency(
                        currency = action.currency,
                    ),
                )
            }
            cardPromptMode == null -> {
                startTransactionFailed(
                    state = state,
                    errorMessage = Messages.Error.unsupportedCardPromptMode(
                        cardPromptMode = action.cardPresentationMode,
                        model = action.terminal.model,
                    ),
                )
            }
            // Client ids made only of whitespace are refused as well as empty ones, because the id
            // is trimmed first.
            action.clientTransactionUUID.trim().isEmpty() -> {
                startTransactionFailed(
                    state = state,
                    errorMessage = Messages.Error.BLANK_CLIENT_TRANSACTION_ID_PROVIDED,
                )
            }
            else -> {
                startTransactionFunction(
                    action.amountInCents,
                    action.clientTransactionUUID,
                    currency,
                    cardPromptMode,
                )
            }
        }
    }

    /**
     * The terminal acknowledged the start, so INITIALIZING becomes INITIALIZED with the terminal's
     * message. If an abort was already requested (ABORTING), the late acknowledgement is ignored
     * rather than raised as a wrong-state error.
     */
    private fun transactionInitialized(
        state: TransactionStateData,
        action: TransactionActions.Initialized,
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(TransactionState.INITIALIZING)
        return if (state.transaction?.state in validStates) {
            StateMachineResult(
                newStore = state.copy(
                    transaction = state.transaction?.copy(
                        state = TransactionState.INITIALIZED,
                        internalDescription = action.message,
                    )
                ),
                commands = null,
            )
        } else if (state.transaction?.state == TransactionState.ABORTING) {
            StateMachineResult(
                newStore = state,
                commands = null,
            )
        } else {
            dispatchTransactionNotInExpectedState(validStates, state, action)
        }
    }

    /**
     * The terminal is ready for a card: INITIALIZED becomes PRESENT_CARD, and the AWAITING_CARD
     * timeline task starts. transactionCardPresented ends that task.
     */
    private fun transactionAwaitingCard(
        state: TransactionStateData,
        action: TransactionActions.AwaitingCard
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(TransactionState.INITIALIZED)
        return if (state.transaction?.state in validStates) {
            StateMachineResult(
                newStore = state.copy(
                    transaction = state.transaction?.copy(
                        state = TransactionState.PRESENT_CARD,
                        internalDescription = action.message,
                    )
                ),
                commands = listOf(
                    ActivityTimelineActions.TaskBegan(
                        taskName = ActivityTaskName.AWAITING_CARD
                    ),
                )
            )
        } else {
            dispatchTransactionNotInExpectedState(validStates, state, action)
        }
    }

    /**
     * Records how the card was presented and moves to CARD_PRESENTED, setting the transaction's
     * type. INITIALIZING and INITIALIZED are accepted as well as PRESENT_CARD. A stateless
     * transaction leaves STATELESS_PROCESSING here.
     */
    private fun transactionCardPresented(
        state: TransactionStateData,
        action: TransactionActions.CardPresented
    ): StateMachineResult<TransactionStateData> {
        var validStates = setOf(
            TransactionState.PRESENT_CARD,
            TransactionState.INITIALIZED,
            TransactionState.INITIALIZING,
            TransactionState.STATELESS_PROCESSING,
        )
        // Non-chip presentations are also accepted during PIN entry. In that case the AWAITING_PIN
        // task ends along with AWAITING_CARD, while a chip presentation ends only AWAITING_CARD.
        if (action.presentationMode != PresentationMode.CHIP) {
            validStates = TransactionState.pinEntryStates + validStates
        }
        return if (state.transaction?.state in validStates) {
            StateMachineResult(
                newStore = state.copy(
                    transaction = state.transaction?.copy(
                        state = TransactionState.CARD_PRESENTED,
                        internalDescription = action.message,
                        type = action.presentationMode,
                    )
                ),
                commands = if (action.presentationMode == PresentationMode.CHIP) listOf(
                    ActivityTimelineActions.TaskEnded(
                        taskName = ActivityTaskName.AWAITING_CARD
                    )
                )
                else listOf(
                    ActivityTimelineActions.TaskEnded(
                        taskName = ActivityTaskName.AWAITING_CARD
                    ),
                    ActivityTimelineActions.TaskEnded(
                        taskName = ActivityTaskName.AWAITING_PIN
                    )
                ),
            )
        } else {
            dispatchTransactionNotInExpectedState(validStates, state, action)
        }
    }

    /**
     * Moves CARD_PRESENTED to SELECT_EMV_APP, stores the offered list and always schedules a
     * 90_000 ms AppSelectionTimeout. Only a non-empty list also sends SelectEMVApplication with
     * the updated transaction. With a null or empty list, no prompt is sent but the timer still
     * runs.
     */
    private fun transactionAwaitingEMVSelection(
        state: TransactionStateData,
        action: TransactionActions.AwaitingEMVSelection,
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(TransactionState.CARD_PRESENTED)

        return if (state.transaction != null && state.transaction.state in validStates) {
            val updatedTransaction = state.transaction.copy(
                state = TransactionState.SELECT_EMV_APP,
                emvApplications = action.emvApplicationsList,
            )
            StateMachineResult(
                newStore = state.copy(
                    transaction = updatedTransaction,
                ),
                commands = action.emvApplicationsList
                    ?.takeIf {
                        it.isNotEmpty()
                    }
                    ?.let {
                        listOf(
                            ActivityTimelineActions.TaskBegan(
                                taskName = ActivityTaskName.AWAITING_EMV_APP_SELECTION,
                            ),
                            TransactionCommands.SelectEMVApplication(
                                transaction = updatedTransaction,
                                emvApplicationsList = action.emvApplicationsList,
                            ),
                            TimingCommands.ScheduleDispatch(
                                scheduleTimeout = 90_000L,
                                scheduledAction = TransactionActions.AppSelectionTimeout(
                                    clientTransactionId = state.transaction.clientTransactionId
                                )
                            )
                        )
                    }
                        ?: listOf(
                            ActivityTimelineActions.TaskBegan(
                                taskName = ActivityTaskName.AWAITING_EMV_APP_SELECTION
                            ),
                            TimingCommands.ScheduleDispatch(
                                scheduleTimeout = 90_000L,
                                scheduledAction = TransactionActions.AppSelectionTimeout(
                                    clientTransactionId = state.transaction.clientTransactionId
                                )
                            )
                        )
            )
        } else {
            dispatchTransactionNotInExpectedState(validStates, state, action)
        }
    }

    /**
     * Handles a choice made in the app. It goes through only when both the terminal and the
     * transaction exist, because the continuation sends the chosen option to the terminal.
     */
    private fun transactionEMVAppSelectedOnApp(
        state: TransactionStateData,
        action: TransactionActions.EMVAppSelectedOnApp
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(TransactionState.SELECT_EMV_APP)
        return givenTerminalAndTransactionArePresent(
            state = state,
            errorMessagePrefix = ErrorPrefix.unableToProcessEMVAppSelectedOnApp,
            continuation = transactionEMVAppSelectedOnAppContinuation(
                validStates, state, action
            ),
        )
    }

    /**
     * The terminal asks for a PIN. The PIN states are valid here too, so a repeated prompt is
     * accepted, and each prompt begins the AWAITING_PIN task again. isLastPinEntry selects
     * ENTER_PIN_FINAL and, when the terminal sends no message, the description 'Last try!'.
     */
    private fun transactionAwaitingPinEntry(
        state: TransactionStateData,
        action: TransactionActions.AwaitingPinEntry
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(
            TransactionState.PRESENT_CARD,
            TransactionState.CARD_PRESENTED,
            TransactionState.ENTER_PIN,
            TransactionState.ENTER_PIN_FINAL,
            TransactionState.EMV_APP_SELECTED,
        )

        return if (state.transaction != null && state.transaction.state in validStates) {
            val transactionState = if (action.isLastPinEntry) {
                TransactionState.ENTER_PIN_FINAL
            } else {
                TransactionState.ENTER_PIN
            }

            StateMachineResult(
                newStore = state.copy(
                    transaction = state.transaction.copy(
                        state = transactionState,
                        internalDescription = action.message ?: if (action.isLastPinEntry) "Last try!" else null
                    )
                ),
                commands = listOf(
                    ActivityTimelineActions.TaskBegan(
                        taskName = ActivityTaskName.AWAITING_PIN,
                    )
                )
            )
        } else {
            dispatchTransactionNotInExpectedState(validStates, state, action)
        }
    }

    /**
     * The listed states move to PROCESSING with the terminal's message. PROCESSING is in its own
     * valid set, so a repeat is not an error. AWAITING_PIN ends only when the previous state is in
     * pinEntryStates, matching the TaskBegan in transactionAwaitingPinEntry.
     */
    private fun transactionProcessing(
        state: TransactionStateData,
        action: TransactionActions.TransactionProcessing
    ): StateMachineResult<TransactionStateData> {
        val newState = TransactionState.PROCESSING
        val validStates = setOf(
            TransactionState.CARD_PRESENTED,
            TransactionState.ENTER_PIN,
            TransactionState.ENTER_PIN_FINAL,
            TransactionState.EMV_APP_SELECTED,
            newState
        )
        return if (state.transaction != null && state.transaction.state in validStates) {
            StateMachineResult(
                newStore = state.copy(
                    transaction = state.transaction.copy(
                        state = newState,
                        internalDescription = action.message
                    )
                ),
                commands = if (state.transaction.state in TransactionState.pinEntryStates) {
                    listOf(
                        ActivityTimelineActions.TaskEnded(
                            taskName = ActivityTaskName.AWAITING_PIN,
                        )
                    )
                } else null
            )
        } else {
            dispatchTransactionNotInExpectedState(validStates, state, action)
        }
    }

    /**
     * Records a fallback and then either restarts the transaction or keeps it running with a new
     * card prompt mode. Only states in fallbackEnabledStates may fall back.
     */
    private fun transactionFallback(
        state: TransactionStateData,
        action: TransactionActions.TransactionFallback
    ): StateMachineResult<TransactionStateData> {
        val validStates = TransactionState.fallbackEnabledStates
        if (state.transaction == null || state.transaction.state !in validStates) {
            return dispatchTransactionNotInExpectedState(validStates, state, action)
        }
        // A terminal is required for both paths and is checked before any fallback is recorded;
        // without one, an IncorrectTerminalState error is raised.
        val terminal = state.terminal ?: return run {
            Messages.Error.transactionFailedWithTerminalNull().let {
                dispatchTransactionErrorOccurred(
                    state = state,
                    errorDetails = TransactionErrorDetails.IncorrectTerminalState(it, null),
                )
            }
        }

        // wasServerTransactionId keeps the switch id of the attempt being given up, if any, next
        // to the presentation type and reason.
        val newFallback = FallbackEntry(
            fallbackFrom = action.presentationMode,
            fallbackReason = action.message,
            wasServerTransactionId = state.transaction.switchTransactionId,
        )
        val fallbackHistory = state.transaction.fallbackHistory.orEmpty() + newFallback

        // An explicit mode from the action wins. Otherwise fallbackCardPromptMode derives one from
        // the current mode, the presentation type, and whether the stored switch fallback code is
        // the _55_PIN_FAILED code.
        val customCardPromptMode = action.newCardPromptMode ?: CardPromptMode.fallbackCardPromptMode(
            cardPromptMode = state.transaction.cardPresentationMode,
            presentationMode = action.presentationMode,
            is55IsoRspCode = state.transaction.switchFallbackResponseCode ==
                IsoResponseCode._55_PIN_FAILED.code
        )

        // The analytics event name depends on the presentation type. Both NFC modes share one
        // name, as do both chip modes, and any type not listed uses TRANSACTION_FALLBACK.
        val eventName =
            when (action.presentationMode) {
                PresentationMode.PHONE -> Events.TRANSACTION_PHONE
                PresentationMode.RETRY -> Events.TRANSACTION_RETRY
                PresentationMode.NFC,
                PresentationMode.NFC_FALLBACK_TO_CHIP -> Events.TRANSACTION_NFC_FALLBACK
                PresentationMode.CHIP,
                PresentationMode.CHIP_FALLBACK_TO_SWIPE -> Events.TRANSACTION_CHIP_FALLBACK
                PresentationMode.UNSUPPORTED_CARD -> Events.TRANSACTION_UNSUPPORTED_CARD
                else -> Events.TRANSACTION_FALLBACK
            }

        val event = SegmentCommands.TrackEvent(
            eventName = eventName,
            data = mapOf(
                "transactionType" to action.presentationMode.toString(),
                "transactionState" to state.transaction.state.toString(),
                "amountInCents" to state.transaction.amountInCents.toString(),
            ),
        )

        // A restart marks the old transaction FALLBACK, which transactionInitializing accepts. It
        // then queues InitializeTransaction with the same amount, tip, currency name, metadata,
        // SDK id and client id (already carrying any code suffix), plus the extended history.
        // Without a restart, only the prompt mode and history change in place.
        return if (action.startNewTransaction) {
            StateMachineResult(
                newStore = state.copy(
                    transaction = state.transaction.copy(
                        state = TransactionState.FALLBACK,
                    )
                ),
                commands = listOf(
                    event,
                    TransactionActions.InitializeTransaction(
                        terminal = terminal,
                        amountInCents = state.transaction.amountInCents,
                        transactionType = state.transaction.transactionType,
                        clientTransactionUUID = state.transaction.clientTransactionId,
                        currency = state.transaction.currency.name,
                        fallbackHistory = fallbackHistory,
                        switchFallbackResponseCode = state.transaction.switchFallbackResponseCode,
                        cardPresentationMode = customCardPromptMode,
                        sdkUniqueTransactionId = state.transaction.sdkTransactionId,
                        initiatedBy = state.transaction.initiatedBy,
                        tipAmountInCentsIncludedInAmount = state.transaction.tipAmountInCentsIncludedInAmount,
                        metadata = state.transaction.metadata,
                    )
                ))
        } else {
            StateMachineResult(
                newStore = state.copy(
                    transaction = state.transaction.copy(
                        cardPresentationMode = customCardPromptMode,
                        fallbackHistory = fallbackHistory,
                    )
                ),
                commands = listOf(
                    event
                )
            )
        }
    }

    /**
     * Handles the terminal supplying authorization data. A missing terminal is checked before the
     * state, since the follow-up needs its serial number. Valid states are CARD_PRESENTED,
     * PROCESSING and STATELESS_PROCESSING. A normal transaction moves to AUTHORIZING, while a
     * stateless one keeps its state.
     */
    private fun transactionAuthorizationData(
        state: TransactionStateData,
        action: TransactionActions.AuthorizationData
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(
            TransactionState.CARD_PRESENTED,
            TransactionState.PROCESSING,
            TransactionState.STATELESS_PROCESSING,
        )
        return if (state.terminal == null) {
            dispatchTransactionErrorOccurred(
                state = state,
                errorDetails = TransactionErrorDetails.NoTerminal(
                    Messages.Error.NO_TERMINAL_ASSOCIATED_WITH_TRANSACTION,
                    null,
                )
            )
        } else if (state.transaction != null && state.transaction.state in validStates) {
            // The card trade data is stored without the keys listed in
            // EXCLUDED_FIELDS_FOR_PCI_COMPLIANCE and wrapped as a SensitiveMap. Without trade
            // data, card stays null and the transaction's transactionData is cleared.
            var card: SensitiveMap? = null
            action.tradeData?.valueMap?.let { map ->
                card = map.toMutableMap().also {
                    it.minusAssign(Transaction.EXCLUDED_FIELDS_FOR_PCI_COMPLIANCE)
                }.toMap().let(::SensitiveMap)
            }
            val updatedTransaction = state.transaction.copy(
                state = state.transaction.state.stateIfNotStateless(TransactionState.AUTHORIZING),
                transactionType = state.transaction.transactionType,
                authorizationTLV = action.authorizationTLV,
                internalDescription = null,
                maskedPan = action.maskedPan,
                transactionData = card,
            )
            // FetchTerminalAuthorizationData receives the updated transaction with the new TLV and
            // masked PAN. The include-receipt flag comes from the store.
            StateMachineResult(
                newStore = state.copy(
                    transaction = updatedTransaction,
                ),
                commands = listOf(
                    ActivityTimelineActions.TaskBegan(
                        taskName = ActivityTaskName.AUTHORIZING,
                    ),
                    TerminalActions.FetchTerminalAuthorizationData(
                        transaction = updatedTransaction,
                        serialNumber = state.terminal.serialNumber,
                        includeReceiptInfo = state.onoIncludeReceiptInfo,
                    )
                )
            )
        } else {
            dispatchTransactionNotInExpectedState(validStates, state, action)
        }
    }

    /**
     * Marks a transaction as a switch fallback by storing the code and appending a colon and the
     * code to the client id. For example, 'tx1' with code R1 becomes 'tx1:R1', and a later
     * fallback on R2 gives 'tx1:R1:R2'. checkSwitchFallbackRequired splits on the colons to detect
     * repeats.
     */
    private fun Transaction.fallbackTransaction(isoResponseCode: String) =
        copy(
            switchFallbackResponseCode = isoResponseCode,
            clientTransactionId = clientTransactionId + ":" + isoResponseCode,
        )

    /**
     * Reached from checkSwitchFallbackRequired. The DECLINED update happens only when both the
     * terminal and the transaction exist. The error prefix here is a translated message rather
     * than an ErrorPrefix entry.
     */
    private fun transactionDeclinedBySwitch(
        state: TransactionStateData,
        action: TransactionActions.TransactionDeclinedBySwitch,
    ): StateMachineResult<TransactionStateData> =
        transactionDeclinedBySwitchContinuation(
            action = action,
            state = state,
        ).let {
            givenTerminalAndTransactionArePresent(
                state = state,
                errorMessagePrefix = Messages.Error.AUTHORIZATION_FAILED.translated(),
                continuation = it,
            )
        }

    /**
     * Decides whether a signature is needed; valid from PROCESSING and PROCESSING_ARPC. The
     * decision is built by TransactionSignatureRequirement and runs as the continuation once the
     * terminal and transaction are both present.
     */
    private fun transactionSignatureRequirement(
        state: TransactionStateData,
        action: TransactionActions.CheckSignatureRequirement
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(
            TransactionState.PROCESSING,
            TransactionState.PROCESSING_ARPC,
        )

        return transactionSignatureRequirementContinuation(
            validStates,
            state,
            action,
        ).let {
            givenTerminalAndTransactionArePresent(
                state = state,
                errorMessagePrefix = ErrorPrefix.unableToMarkTransactionAsDeclinedBySwitch,
                continuation = it,
            )
        }
    }

    /**
     * Accepts a signature only in SIGNATURE_REQUIRED. The continuation stores it, cancels the
     * signature timer and queues SubmitSignature.
     */
    private fun transactionSignatureProvided(
        state: TransactionStateData,
        action: TransactionActions.SignatureProvided,
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(
            TransactionState.SIGNATURE_REQUIRED
        )

        return givenTerminalAndTransactionArePresent(
            state = state,
            errorMessagePrefix = ErrorPrefix.unableToProcessSignature,
            continuation = transactionSignatureProvidedContinuation(
                validStates,
                action,
                state,
            ),
        )
    }

    /**
     * The user chose retry on the retry-or-void prompt. The request must name the current client
     * id; otherwise it is logged and ignored, as is a retry on a completed transaction.
     * AUTHORIZING and FINALIZING are the only states that can be retried.
     */
    private fun retryAuthOrFinalization(
        state: TransactionStateData,
        action: TransactionActions.RetryAuthorizationOrFinalization,
    ): StateMachineResult<TransactionStateData> {
        return if (state.transaction?.clientTransactionId == action.clientTransactionId) {
            if (state.transaction.isCompleted) {
                Logger.w(
                    tag(),
                    "Ignoring an attempt to retry the authorization or finalization on a completed transaction"
                )
                StateMachineResult(newStore = state, commands = null)
            } else {
                val validStates = setOf(TransactionState.AUTHORIZING, TransactionState.FINALIZING)
                when (state.transaction.state) {
                    TransactionState.AUTHORIZING -> {
                        // With a terminal, the authorization is sent again. Without one, the last
                        // response for this client id is requested through
                        // OnoActions.GetLastResponseByClientId at attempt 0. Both paths cancel the
                        // prompt timer by its scheduleId.
                        if (state.terminal != null) {
                            StateMachineResult(
                                newStore = state,
                                commands = listOf(
                                    TimingCommands.CancelScheduledDispatch(
                                        scheduleId = TransactionActions.RetryOrVoidPromptTimeout(
                                            clientTransactionId = action.clientTransactionId,
                                        ).scheduleId,
                                    ),
                                    TransactionCommands.AuthorizeTransaction(
                                        transaction = state.transaction,
                                        terminal = state.terminal,
                                        includeReceiptInfo = state.onoIncludeReceiptInfo,
                                    )
                                )
                            )
                        } else {
                            StateMachineResult(
                                newStore = state,
                                commands = listOf(
                                    TimingCommands.CancelScheduledDispatch(
                                        scheduleId = TransactionActions.RetryOrVoidPromptTimeout(
                                            clientTransactionId = action.clientTransactionId,
                                        ).scheduleId,
                                    ),
                                    OnoActions.GetLastResponseByClientId(
                                        clientTransactionId = state.transaction.clientTransactionId,
                                        attempt = 0,
                                        errorDetails = Http.Unknown(null, null),
                                        includeReceiptInfo = state.onoIncludeReceiptInfo,
                                    )
                                )
                            )
                        }
                    }
                    // A finalization retry needs the terminal. Without one,
                    // transactionErrorOccurred is called directly with an abort request, so the
                    // error is applied in this same result. With a terminal, FinalizeTransaction
                    // is queued again, which finalizeTransaction accepts in FINALIZING.
                    TransactionState.FINALIZING -> if (state.terminal == null) {
                        transactionErrorOccurred(
                            state = state,
                            action = TransactionActions.TransactionErrorOccurred(
                                errorDetails = TransactionErrorDetails.FinalizationRetryError(
                                    Messages.Error.NULL_TERMINAL,
                                    null,
                                ),
                                terminalManufacturer = null,
                                shouldAbortTransaction = true,
                            )
                        )
                    } else {
                        StateMachineResult(
                            newStore = state,
                            commands = listOf(
                                TransactionActions.FinalizeTransaction(
                                    terminal = state.terminal,
                                ),
                            )
                        )
                    }
                    else -> dispatchTransactionNotInExpectedState(validStates, state, action)
                }
            }
        } else {
            Logger.w(
                tag(),
                Messages.Info.gotRetryRequestForDifferentTransaction(
                    currentTransactionClientId = state.transaction?.clientTransactionId,
                    retryClientTransactionId = action.clientTransactionId,
                )
            )
            StateMachineResult(newStore = state, commands = null)
        }
    }

    /**
     * The user chose void on the retry prompt, for the current client id only. In AUTHORIZING, the
     * prompt timer is cancelled, AuthorizationFailed raises an aborting error, and
     * TransactionCompleted is queued with the reversal prompt. In FINALIZING, the quit becomes a
     * FinalizationFailed for the stored switch id, whose handler adds the void and reversal
     * prompt.
     */
    private fun quitRetryAuthOrFinalization(
        state: TransactionStateData,
        action: TransactionActions.QuitRetryAuthorizingOrFinalizing
    ): StateMachineResult<TransactionStateData> {
        return if (state.transaction?.clientTransactionId == action.clientTransactionId) {
            val validStates = setOf(TransactionState.AUTHORIZING, TransactionState.FINALIZING)
            when (state.transaction.state) {
                TransactionState.AUTHORIZING -> {
                    Logger.e(tag(), Messages.Error.USER_CHOSE_QUIT_ON_AUTHORIZATION_RETRY_PROMPT.toString())
                    StateMachineResult(
                        newStore = state,
                        commands = listOf(
                            TimingCommands.CancelScheduledDispatch(
                                scheduledAction = TransactionActions.RetryOrVoidPromptTimeout(
                                    clientTransactionId = action.clientTransactionId,
                                ),
                            ),
                            TransactionActions.AuthorizationFailed(
                                errorDetails = TransactionErrorDetails.QuitAuthorizationRetryByUser(null),
                                maybeOnoTransactionId = state.transaction.switchTransactionId,
                                clientTransactionId = state.transaction.clientTransactionId,
                            ),
                            TransactionActions.TransactionCompleted(
                                methodName = "quitRetryAuthOrFinalization",
                                showReversalAssurancePrompt = true,
                            )
                        )
                    )
                }
                TransactionState.FINALIZING -> {
                    Logger.e(tag(), Messages.Error.USER_CHOSE_QUIT_ON_FINALIZATION_RETRY_PROMPT.toString())
                    StateMachineResult(
                        newStore = state,
                        commands = listOf(
                            TimingCommands.CancelScheduledDispatch(
                                scheduledAction = TransactionActions.RetryOrVoidPromptTimeout(
                                    clientTransactionId = action.clientTransactionId,
                                ),
                            ),
                            TransactionActions.FinalizationFailed(
                                state.transaction.switchTransactionId,
                                TransactionErrorDetails.QuitFinalizationRetryByUser(null),
                                false,
                                0,
                            )
                        )
                    )
                }
                else -> dispatchTransactionNotInExpectedState(validStates, state, action)
            }
        } else {
            Logger.w(
                tag(),
                Messages.Info.gotVoidRequestForDifferentTransaction(
                    currentTransactionClientId = state.transaction?.clientTransactionId,
                    retryClientTransactionId = action.clientTransactionId,
                )
            )
            StateMachineResult(newStore = state, commands = null)
        }
    }

    /**
     * The retry-or-void prompt timer expired. It is ignored for another client id, and for a
     * completed transaction it just queues TransactionCompleted again. Otherwise it follows the
     * quit path for AUTHORIZING and FINALIZING, and any other state becomes an aborting
     * RetryPromptTimeout error.
     */
    private fun noResponseFromRetryOrVoidPrompt(
        state: TransactionStateData,
        action: TransactionActions.RetryOrVoidPromptTimeout
    ): StateMachineResult<TransactionStateData> {
        return if (state.transaction?.clientTransactionId == action.clientTransactionId) {
            if (state.transaction.isCompleted) {
                Logger.w(tag(), "got a retry or void prompt timeout on a completed transaction")
                StateMachineResult(
                    newStore = state,
                    commands = listOf(
                        TransactionActions.TransactionCompleted(
                            methodName = "noResponseFromRetryOrVoidPrompt",
                        )
                    )
                )
            } else {
                Logger.e(tag(), "Timeout waiting for a response from the retry or void prompt")
                when (state.transaction.state) {
                    TransactionState.AUTHORIZING -> {
                        StateMachineResult(
                            newStore = state,
                            commands = listOf(
                                TransactionActions.AuthorizationFailed(
                                    errorDetails = TransactionErrorDetails.RetryPromptTimeout(null),
                                    maybeOnoTransactionId = state.transaction.switchTransactionId,
                                    clientTransactionId = state.transaction.clientTransactionId,
                                ),
                                TransactionActions.TransactionCompleted(
                                    methodName = "noResponseFromRetryOrVoidPrompt",
                                    showReversalAssurancePrompt = true,
                                )
                            )
                        )
                    }
                    TransactionState.FINALIZING -> {
                        StateMachineResult(
                            newStore = state,
                            commands = listOf(
                                TransactionActions.FinalizationFailed(
                                    state.transaction.switchTransactionId,
                                    TransactionErrorDetails.RetryPromptTimeout(null),
                                    false,
                                    0,
                                )
                            )
                        )
                    }
                    else -> {
                        dispatchTransactionErrorOccurred(
                            state = state,
                            errorDetails = TransactionErrorDetails.RetryPromptTimeout(null),
                            shouldAbortTransaction = true,
                        )
                    }
                }
            }
        } else {
            Logger.w(tag(), "got a retry or void prompt timeout for a different transaction")
            StateMachineResult(newStore = state, commands = null)
        }
    }

    /**
     * Turns an authorization failure into an aborting error. First, the action's switch id
     * replaces the stored one, even when null, and the action's client id is used only if the
     * stored one is null or empty. dispatchTransactionErrorOccurred returns the state it is given,
     * so these ids are kept in the store; TaskEnded(AUTHORIZING) comes first in the commands.
     */
    private fun authorizationFailed(
        state: TransactionStateData,
        action: TransactionActions.AuthorizationFailed,
    ): StateMachineResult<TransactionStateData> =
        dispatchTransactionErrorOccurred(
            state = state.copy(
                transaction = state.transaction?.copy(
                    switchTransactionId = action.maybeOnoTransactionId,
                    clientTransactionId = if (state.transaction?.clientTransactionId.isNullOrEmpty()) {
                        action.clientTransactionId.orEmpty()
                    } else {
                        state.transaction?.clientTransactionId.orEmpty()
                    },
                )
            ),
            errorDetails = action.errorDetails,
            additionalAction = ActivityTimelineActions.TaskEnded(
                taskName = ActivityTaskName.AUTHORIZING
            ),
            shouldAbortTransaction = true,
        )

    /**
     * Handles a failed confirm or reject. A failure naming a different switch id is only recorded
     * as a yellow event, and a null id skips that check. In finalizingStates, the transaction
     * moves to ERROR, debug data is saved, FINALIZING ends, completion is queued with the reversal
     * prompt, and a background void starts for the failed transaction.
     */
    private fun finalizationFailed(
        state: TransactionStateData,
        action: TransactionActions.FinalizationFailed,
    ): StateMachineResult<TransactionStateData> {
        val validStates = TransactionState.finalizingStates

        if (action.switchTransactionId != null && state.transaction?.switchTransactionId != action.switchTransactionId) {
            return StateMachineResult(
                newStore = state,
                commands = listOf(
                    ActivityTimelineActions.EventOccurred(
                        event = ActivityEvent(
                            title = ActivityEventName.ACTIVITY_EVENT_FOR_UNKNOWN_TRANSACTION,
                            description = Messages.Internal.foreignConfirmFailure(action.switchTransactionId),
                            color = "yellow",
                        )
                    )
                )
            )
        }

        return if (state.transaction != null && state.transaction.state in validStates) {
            val updatedTransaction = state.transaction.copy(
                state = TransactionState.ERROR,
                internalDescription = action.errorDetails.userDescription,
                transactionError = TransactionError(
                    stateWhenOccurred = state.transaction.state,
                    errorDetails = action.errorDetails,
                ),
            )
            StateMachineResult(
                newStore = state.copy(
                    transaction = updatedTransaction,
                ),
                commands = listOf(
                    ActivityTimelineActions.SaveTransactionDebugData(
                        transaction = updatedTransaction,
                        terminal = state.terminal,
                    ),
                    ActivityTimelineActions.TaskEnded(
                        taskName = ActivityTaskName.FINALIZING,
                    ),
                    TransactionActions.TransactionCompleted(
                        methodName = "finalizationFailed",
                        showReversalAssurancePrompt = true,
                    ),
                    TransactionCommands.BackgroundVoidTransaction(
                        updatedTransaction,
                        0,
                    ),
                )
            )
        } else {
            dispatchTransactionNotInExpectedState(validStates, state, action)
        }
    }

    /**
     * Receives the card's answer to the ARPC; both PROCESSING_ARPC and a terminal are required. A
     * reversal TLV is handled as a terminal-or-card decline: it is kept for a REJECT finalization
     * and FinalizeTransaction is queued from FINALIZING. Any other TLV is kept for a CONFIRM
     * finalization, and the signature check runs from PROCESSING.
     */
    private fun transactionFinalizationTLV(
        state: TransactionStateData,
        action: TransactionActions.FinalizationTLV
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(
            TransactionState.PROCESSING_ARPC
        )
        return if (state.transaction?.state in validStates && state.terminal != null) {
            if (action.isReversalTLV) {
                val errorDetails = Declined.ByTerminalOrCard(
                        debuggingInfo = "Reversal TLV was returned by the card/terminal",
                )
                StateMachineResult(
                    newStore = state.copy(
                        transaction = state.transaction?.copy(
                            state = TransactionState.FINALIZING,
                            finalizationData = FinalizationData(
                                tlv = action.finalizationTLV,
                                finalizeState = FinalizeState.REJECT,
                            ),
                            internalDescription = errorDetails.userDescription,
                            transactionError = TransactionError(
                                stateWhenOccurred = state.transaction.state,
                                errorDetails = errorDetails,
                            ),
                        )
                    ),
                    commands = listOf(
                        ActivityTimelineActions.TaskEnded(
                            taskName = ActivityTaskName.ARPC_HANDLING,
                        ),
                        ActivityTimelineActions.TaskBegan(
                            taskName = ActivityTaskName.FINALIZING,
                        ),
                        TransactionActions.FinalizeTransaction(
                            terminal = state.terminal,
                        )
                    )
                )
            } else {
                StateMachineResult(
                    newStore = state.copy(
                        transaction = state.transaction?.copy(
                            state = TransactionState.PROCESSING,
                            finalizationData = FinalizationData(
                                tlv = action.finalizationTLV,
                                finalizeState = FinalizeState.CONFIRM,
                            ),
                        )
                    ),
                    commands = listOf(
                        ActivityTimelineActions.TaskEnded(
                            taskName = ActivityTaskName.ARPC_HANDLING,
                        ),
                        TransactionActions.CheckSignatureRequirement()
                    )
                )
            }
        } else {
            dispatchTransactionNotInExpectedState(validStates, state, action)
        }
    }

    /**
     * The switch replied to the finalization. Replies are matched by switch transaction id, and a
     * foreign one is recorded only as a yellow event. In FINALIZING, the state becomes whatever
     * the response reports, with its message if given, and completion is queued.
     */
    private fun transactionFinalizationResponse(
        state: TransactionStateData,
        action: TransactionActions.FinalizationResponse,
    ): StateMachineResult<TransactionStateData> {
        val validStates = setOf(TransactionState.FINALIZING)
        return if (state.transaction == null) {
            dispatchTransactionNotInExpectedState(
                expectedStates = validStates,
                state = state,
                action = action,
            )
        } else if (state.transaction.switchTransactionId != action.switchTransactionId) {
            StateMachineResult(
                newStore = state,
                commands = listOf(
                    ActivityTimelineActions.EventOccurred(
                        event = ActivityEvent(
                            title = ActivityEventName.ACTIVITY_EVENT_FOR_UNKNOWN_TRANSACTION,
                            description = Messages.Internal.foreignConfirmSuccess(action.switchTransactionId),
                            color = "yellow",
                        )
                    )
                )
            )
        } else if (state.transaction.state in validStates) {
            val updatedTransaction = state.transaction.copy(
                state = action.transactionState,
                internalDescription = action.message
                    ?: state.transaction.internalDescription,
            )

            StateMachineResult(
                newStore = state.copy(
                    transaction = updatedTransaction
                ),
                commands = listOf(
                    ActivityTimelineActions.TaskEnded(
                        taskName = ActivityTaskName.FINALIZING,
                    ),
                    ActivityTimelineActions.SaveTransactionDebugData(
                        transaction = updatedTransaction,
                        terminal = state.terminal,
                    ),
                    TransactionActions.TransactionCompleted(
                        methodName = "transactionFinalizationResponse",
                    )
                )
            )
        } else {
            dispatchTransactionNotInExpectedState(validStates, state, action)
        }
    }

    /**
     * Central error handler, reached from most failure paths through
     * dispatchTransactionErrorOccurred. A completed transaction is left alone, and the
     * TransactionCompleted command is emitted directly again, bypassing transactionCompleted. With
     * no transaction, a TransactionError command carries the details instead.
     */
    private fun transactionErrorOccurred(
        state: TransactionStateData,
        action: TransactionActions.TransactionErrorOccurred,
    ): StateMachineResult<TransactionStateData> {
        val transaction = state.transaction
        if (transaction != null && transaction.isCompleted) {
            Logger.w(
                tag = tag(),
                message = "The transaction is already complete, thus ignoring $action",
            )

            return StateMachineResult(
                newStore = state,
                commands = listOf(
                    TransactionCommands.TransactionCompleted(
                        transaction = state.transaction,
                        terminal = state.terminal
                    )
                )
            )
        }

        // run on a null transaction yields null, which selects the TransactionError result at the
        // end.
        val updatedStateAndCommands = state.transaction?.run {
            // Errors that arrive while the transaction is in a finalizing state are ignored
            // completely, with no state change and no commands.
            if (state.transaction.state in TransactionState.finalizingStates) {
                StateMachineResult(
                    newStore = state,
                    commands = null,
                )
            } else {
                val transaction = state.transaction.copy(
                    state = TransactionState.ERROR,
                    internalDescription = action.errorDetails.userDescription,
                    transactionError = TransactionError(
                        stateWhenOccurred = state.transaction.state,
                        errorDetails = action.errorDetails,
                    )
                )
                // If an abort was requested and a terminal exists, the terminal is told to abort.
                // Otherwise completion is queued right away. authorizationFailed and every
                // NotInExpectedState error request the abort.
                StateMachineResult(
                    newStore = state.copy(
                        transaction = transaction,
                    ),
                    commands = (
                        if (action.shouldAbortTransaction && state.terminal != null) {
                            listOf(
                                TransactionCommands.AbortTransaction(
                                    errorDetails = action.errorDetails,
                                    terminal = state.terminal,
                                )
                            )
                        } else {
                            listOf(
                                TransactionActions.TransactionCompleted(
                                    methodName = "transactionErrorOccurred",
                                )
                            )
                        }
                    ).let {
                        // No background void after an Unauthorized error
                        if (state.transaction.state in TransactionState.statesRequiringBackgroundVoid
                            && action.errorDetails !is Http.Unauthorized) {
                            // The void is for the ERROR copy. It is added only when the state
                            // before the error is in statesRequiringBackgroundVoid.
                            it + TransactionCommands.BackgroundVoidTransaction(
                                transaction,
                                0,
                            )
                        } else {
                            it
                        }
                    },
                )
            }
        }

        return updatedStateAndCommands
            ?: StateMachineResult(
                newStore = state,
                commands = listOf(
                    TransactionCommands.TransactionError(
                        error = action.errorDetails,
                        terminal = state.terminal,
                    )
                )
            )
    }

    /**
     * Losing the terminal mid-transaction becomes a transaction error carrying the terminal's
     * manufacturer. With no transaction, or a completed one, the disconnect is ignored.
     */
    private fun terminalDisconnected(
        state: TransactionStateData,
        action: TerminalCommands.ActiveTerminalDisconnected
    ): StateMachineResult<TransactionStateData> =
        if (state.transaction == null || state.transaction.isCompleted) {
            StateMachineResult(
                newStore = state,
                commands = null,
            )
        } else {
            StateMachineResult(
                newStore = state,
                commands = listOf(
                    TransactionActions.TransactionErrorOccurred(
                        errorDetails = action.errorDetails,
                        terminalManufacturer = action.terminal.manufacturer,
                    )
                )
            )
        }

    /**
     * Public form for callers that want no void; it delegates with shouldVoid = false.
     */
    fun dispatchTransactionNotInExpectedState(
        expectedStates: Set<TransactionState>,
        state: TransactionStateData,
        action: Action,
    ): StateMachineResult<TransactionStateData> =
        dispatchTransactionNotInExpectedState(
            expectedStates = expectedStates,
            state = state,
            action = action,
            shouldVoid = false,
        )

    /**
     * Builds a readable text from the current state, the expected set and the full action string
     * for a red timeline event. It then raises NotInExpectedState with an abort request. Within
     * this machine, only the late approved-confirmed authorization passes shouldVoid = true.
     */
    private fun dispatchTransactionNotInExpectedState(
        expectedStates: Set<TransactionState>,
        state: TransactionStateData,
        action: Action,
        shouldVoid: Boolean,
    ): StateMachineResult<TransactionStateData> {
        val message = "TransactionState" +
            "(${state.transaction?.state}) in not in the expected " +
            "Set(${expectedStates}), cause action: " +
            "${action.fullToString()} " +
            ""
        return dispatchTransactionErrorOccurred(
            state = state,
            errorDetails = TransactionErrorDetails.NotInExpectedState(
                currentState = state.transaction?.state,
                expectedStates = expectedStates,
                causeAction = action,
            ),
            additionalAction = ActivityTimelineActions.EventOccurred(
                event = ActivityEvent(
                    title = ActivityEventName.TRANSACTION_IN_WRONG_STATE,
                    description = message,
                    color = "red",
                ),
            ),
            shouldAbortTransaction = true,
            shouldVoid = shouldVoid,
        )
    }

    /**
     * Moves the transaction to PROCESSING, which transactionSignatureRequirement accepts, and
     * queues CheckSignatureRequirement.
     */
    private fun dispatchCheckSignatureRequirement(
        state: TransactionStateData,
    ): StateMachineResult<TransactionStateData> =
        StateMachineResult(
            newStore = state.copy(
                transaction = state.transaction?.copy(
                    state = TransactionState.PROCESSING,
                )
            ),
            commands = listOf(TransactionActions.CheckSignatureRequirement()),
        )

    /**
     * Queues the error rather than applying it: the state passed in is returned as the new store,
     * and transactionErrorOccurred makes the change when the queued action is handled. Commands
     * come in this order: the optional additionalAction, the error, then, if a transaction exists,
     * a debug snapshot taken before the error and an optional background void.
     */
    internal fun dispatchTransactionErrorOccurred(
        state: TransactionStateData,
        errorDetails: ErrorDetails,
        additionalAction: Action? = null,
        shouldAbortTransaction: Boolean = false,
        shouldVoid: Boolean = false,
    ): StateMachineResult<TransactionStateData> {
        val commands = (
            if (additionalAction == null) mutableListOf()
            else mutableListOf(additionalAction)
        ).apply {
            add(
                TransactionActions.TransactionErrorOccurred(
                    errorDetails = errorDetails,
                    terminalManufacturer = state.terminal?.manufacturer,
                    shouldAbortTransaction = shouldAbortTransaction,
                )
            )
            // A debug snapshot and a void both need a transaction, so both are skipped when there
            // is none.
            if (state.transaction != null) {
                add(
                    ActivityTimelineActions.SaveTransactionDebugData(
                        transaction = state.transaction,
                        terminal = state.terminal,
                    )
                )
                if (shouldVoid) {
                    add(
                        TransactionCommands.BackgroundVoidTransaction(
                            state.transaction,
                            0,
                        )
                    )
                }
            }
        }

        return StateMachineResult(
            newStore = state,
            commands = commands,
        )
    }

    /**
     * Runs continuation on the transaction and terminal as a pair only when both exist. The
     * terminal is checked first. Either gap calls transactionErrorOccurred directly with
     * errorMessagePrefix built into the message, so the error is applied in this same result
     * rather than queued.
     */
    private fun givenTerminalAndTransactionArePresent(
        state: TransactionStateData,
        errorMessagePrefix: String,
        continuation: Pair<Transaction, Terminal>.() -> StateMachineResult<TransactionStateData>,
    ): StateMachineResult<TransactionStateData> =
        if (state.terminal == null) {
            transactionErrorOccurred(
                state = state,
                action = TransactionActions.TransactionErrorOccurred(
                    errorDetails = TransactionErrorDetails.NullTerminalMidTran(
                        state = state.transaction?.state,
                        message = Messages.Error.noTerminalError(errorMessagePrefix),
                    ),
                    terminalManufacturer = null,
                ),
            )
        } else if (state.transaction == null) {
            transactionErrorOccurred(
                state = state,
                action = TransactionActions.TransactionErrorOccurred(
                    errorDetails = TransactionErrorDetails.TransactionNull(
                        Messages.Error.noTransactionError(errorMessagePrefix),
                        null,
                    ),
                    terminalManufacturer = state.terminal.manufacturer,
                )
            )
        } else {
            continuation(state.transaction to state.terminal)
        }

    /**
     * Builds the new transaction in GET_ONO_STATUS and asks for the Ono service status; the
     * StartTransaction command follows on ServiceReady. A fallback restart keeps the SDK id.
     */
    private fun transactionInitializingContinuation(
        action: TransactionActions.InitializeTransaction,
        state: TransactionStateData,
    ): (Long, String, OnoCurrency, CardPromptMode) -> StateMachineResult<TransactionStateData> =
        { amountInCents, clientTransactionId, currency, cardPromptMode ->
            StateMachineResult(
                newStore = state.copy(
                    transaction = Transaction(
                        amountInCents = amountInCents,
                        state = TransactionState.GET_ONO_STATUS,
                        transactionType = action.transactionType,
                        clientTransactionId = clientTransactionId,
                        currency = currency,
                        initiatedBy = action.initiatedBy,
                        cardPresentationMode = cardPromptMode,
                        fallbackHistory = action.fallbackHistory,
                        switchFallbackResponseCode = action.switchFallbackResponseCode,
                        sdkTransactionId = action.sdkUniqueTransactionId,
                        tipAmountInCentsIncludedInAmount = action.tipAmountInCentsIncludedInAmount,
                        metadata = action.metadata,
                    ),
                    terminal = action.terminal,
                    statelessTransaction = false,
                ),
                commands = listOf(
                    ActivityTimelineActions.TaskBegan(
                        taskName = ActivityTaskName.GET_ONO_SERVICE_STATUS,
                    ),
                    OnoActions.GetServiceStatus(),
                ),
            )
        }

    /**
     * Before the terminal was given the transaction (GET_ONO_STATUS) the cancel completes here.
     * Otherwise the terminal is asked to abort and its TransactionCancelled ends the transaction.
     */
    private fun transactionAbortAttemptContinuation(
        state: TransactionStateData,
        action: TransactionActions.AbortTransaction,
    ): Pair<Transaction, Terminal>.() -> StateMachineResult<TransactionStateData> = {
        val (transaction, terminal) = this
        if (transaction.state == TransactionState.GET_ONO_STATUS) {
            // transactionAborted then marks the transaction ABORTED, using this abort's error as
            // cancelledDetails.
            StateMachineResult(
                newStore = state,
                commands = listOf(
                    TransactionActions.TransactionCancelled(
                        terminalManufacturer = terminal.manufacturer,
                        cancelledDetails = action.error,
                    )
                ),
            )
        } else {
            // Otherwise the error is stored now and the state set to ABORTING. transactionAborted
            // falls back to this stored error when the terminal's reply has no details, and
            // transactionInitialized ignores a late acknowledgement in ABORTING.
            StateMachineResult(
                newStore = state.copy(
                    transaction = transaction.copy(
                        state = TransactionState.ABORTING,
                        transactionError = TransactionError(
                            stateWhenOccurred = transaction.state,
                            errorDetails = action.error,
                        ),
                    )
                ),
                commands = listOf(
                    TransactionCommands.AbortTransaction(
                        errorDetails = action.error,
                        terminal = terminal,
                        alsoCancelTransaction = true,
                    )
                ),
            )
        }
    }

    /**
     * The switch approved and sent issuer response data: the card gets it as the ARPC, and its
     * FinalizationTLV carries the transaction on.
     */
    private fun Pair<Transaction, Terminal>.checkSwitchFallbackRequiredContinuation(
        state: TransactionStateData,
        issuerResponseData: SensitiveString,
    ): StateMachineResult<TransactionStateData> {
        val (transaction, terminal) = this
        // PROCESSING_ARPC is the only state transactionFinalizationTLV accepts, so the card's
        // reply to SubmitArpc is handled from this update.
        return StateMachineResult(
            newStore = state.copy(
                transaction = transaction.copy(
                    state = TransactionState.PROCESSING_ARPC,
                )
            ),
            commands = listOf(
                ActivityTimelineActions.TaskBegan(
                    taskName = ActivityTaskName.ARPC_HANDLING,
                ),
                TransactionCommands.SubmitArpc(
                    terminal = terminal,
                    authorizationARPC = issuerResponseData,
                ),
            ),
        )
    }

    /**
     * The application chosen in the app goes to the terminal, and the selection timeout is
     * cancelled.
     */
    private fun transactionEMVAppSelectedOnAppContinuation(
        validStates: Set<TransactionState>,
        state: TransactionStateData,
        action: TransactionActions.EMVAppSelectedOnApp,
    ): Pair<Transaction, Terminal>.() -> StateMachineResult<TransactionStateData> = {
        val (transaction, terminal) = this
        if (transaction.state in validStates) {
            // Same state change and timer cancel as a reader-side choice. In addition,
            // SubmitEMVOption sends action.empOption to the terminal.
            StateMachineResult(
                newStore = state.copy(
                    transaction = transaction.copy(
                        state = TransactionState.EMV_APP_SELECTED
                    )
                ),
                commands = listOf(
                    ActivityTimelineActions.TaskEnded(
                        taskName = ActivityTaskName.AWAITING_EMV_APP_SELECTION
                    ),
                    TimingCommands.CancelScheduledDispatch(
                        scheduledAction = TransactionActions.AppSelectionTimeout(
                            clientTransactionId = transaction.clientTransactionId,
                        )
                    ),
                    TransactionCommands.SubmitEMVOption(
                        terminal = terminal,
                        emvOption = action.empOption,
                    ),
                ),
            )
        } else {
            dispatchTransactionNotInExpectedState(validStates, state, action)
        }
    }

    private fun transactionSignatureRequirementContinuation(
        validStates: Set<TransactionState>,
        state: TransactionStateData,
        action: TransactionActions.CheckSignatureRequirement,
    ) = TransactionSignatureRequirement(validStates, state, action)

    /**
     * The signature is stored, its timeout cancelled, and SubmitSignature sends it to the switch.
     */
    private fun transactionSignatureProvidedContinuation(
        validStates: Set<TransactionState>,
        action: TransactionActions.SignatureProvided,
        state: TransactionStateData,
    ): Pair<Transaction, Terminal>.() -> StateMachineResult<TransactionStateData> = {
        val (transaction, _) = this
        if (transaction.state in validStates) {
            // SIGNATURE_PROVIDED is one of submitSignature's valid states, which the queued
            // SubmitSignature relies on.
            StateMachineResult(
                newStore = state.copy(
                    transaction = transaction.copy(
                        state = TransactionState.SIGNATURE_PROVIDED,
                        signature = action.signature,
                    )
                ),
                commands = listOf(
                    TimingCommands.CancelScheduledDispatch(
                        scheduledAction = TransactionActions.SubmitSignatureTimeout(
                            transaction.clientTransactionId
                        )
                    ),
                    TransactionActions.SubmitSignature(),
                ),
            )
        } else {
            dispatchTransactionNotInExpectedState(validStates, state, action)
        }
    }

    /**
     * A switch decline ends the transaction as DECLINED; the completion releases the terminal.
     */
    private fun transactionDeclinedBySwitchContinuation(
        action: TransactionActions.TransactionDeclinedBySwitch,
        state: TransactionStateData,
    ): Pair<Transaction, Terminal>.() -> StateMachineResult<TransactionStateData> = {
        val (transaction, _) = this
        val errorDetails = SwitchReject.AuthorizationFailed(
            isoResponseCode = action.isoCode,
            userDescription = action.chargeMessage rem Messages.Error.TRANSACTION_DECLINED,
        )
        StateMachineResult(
            newStore = state.copy(
                transaction = transaction.copy(
                    state = TransactionState.DECLINED,
                    internalDescription = errorDetails.userDescription,
                    transactionError = TransactionError(
                        stateWhenOccurred = transaction.state,
                        errorDetails = errorDetails,
                    ),
                )
            ),
            commands = listOf(
                TransactionActions.TransactionCompleted(
                    methodName = "transactionDeclinedBySwitch",
                )
            ),
        )
    }

    /**
     * Start validation failures leave the store unchanged, and the failure releases the terminal.
     */
    private fun startTransactionFailed(
        state: TransactionStateData,
        errorMessage: String,
    ): StateMachineResult<TransactionStateData> =
        StateMachineResult(
            newStore = state,
            commands = listOf(
                TransactionCommands.StartTransactionFailed(
                    errorDetails = TransactionErrorDetails.StartTransactionFailed(
                        releaseTerminal = true,
                        userDescription = -errorMessage,
                    ),
                )
            )
        )

    /**
     * Prefixes passed to givenTerminalAndTransactionArePresent and built into its no-terminal or
     * no-transaction error messages, naming the step that could not continue.
     */
    private object ErrorPrefix {
        val unableToProcessSignature = "Unable to process SIGNATURE"
        val unableToProcessEMVAppSelectedOnApp = "Unable to process EMV_APP_SELECTED_ON_APP"
        val unableToMarkTransactionAsDeclinedBySwitch = "Unable to mark a transaction as DECLINED_BY_SWITCH"
        val unableToProcessAuthResponse = "Unable to process AUTHORIZATION response"
        val unableToAbortTransaction = "Unable to ABORT the transaction"
    }
}
