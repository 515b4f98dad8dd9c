/*
 * Turns Ono-related actions and commands into a new OnoStateData plus a list of follow-up actions
 * and commands; the code here does no I/O beyond reading the clock and writing one debug log.
 * consumeAction dispatches on the action type. Most request branches first check for a merchant ID
 * and emit a failure without one. They then record which authorization, finalization or signature
 * is in flight, so that later responses, failures and timeouts are matched by ID and stale ones
 * are ignored. Requests are numbered by bumping currentRequestID with updateRequestId and passing
 * the same number, computed from the pre-bump state by getNextRequestId, to the command. Retry
 * timeouts are taken from networkPostRetrySchedule by attempt, and Unauthorized API errors also
 * clear the merchant token.
 */
package com.melvavik.ono.common.modules.ono

import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody
import com.melvavik.ono.common.api.bodies.OnoSignatureBody
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.models.unaryMinus
import com.melvavik.ono.common.modules.core.CoreActions
import com.melvavik.ono.common.modules.core.CoreCommands
import com.melvavik.ono.common.modules.persist.PersistenceCommands
import com.melvavik.ono.common.modules.qr.QRTransactionActions
import com.melvavik.ono.common.modules.qr.QRTransactionCommands
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.TerminalCommands
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.transaction.ChargeResult
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.TransactionCommands
import com.melvavik.ono.common.modules.transaction.enums.PaymentType
import com.melvavik.ono.common.modules.transaction.enums.TransactionType
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Http
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.store.StoreData

/**
 * A singleton with no fields of its own: everything that changes lives in the OnoStateData passed
 * in and returned, so each call depends only on its inputs, the clock read and the log call.
 */
object OnoStateMachine: StateMachine<OnoStateData> {

    override val name: String = "Ono"

    /**
     * Starting at -1 makes the first issued request ID 0: getNextRequestId gives -1 + 1 and
     * updateRequestId stores the same 0. The schedule has four entries, so the attempt <
     * networkPostRetrySchedule.size checks allow scheduled retries only while attempt is 0 to 3.
     */
    override val initialState: OnoStateData = OnoStateData(
        currentRequestID = -1,
        baseURL = null,
        merchantId = null,
        merchantToken = null,
        busySubmittingSignatureForTransactionId = null,
        busyFinalizingTransactionId = null,
        networkPostRetrySchedule = listOf(2, 5, 10, 30),
        busyAuthorizingClientId = null
    )

    /**
     * Returns the next state with the commands and actions to dispatch. Branches that do not apply
     * return the state unchanged with nothing listed, so late or duplicate responses become
     * no-ops.
     */
    @Suppress("MoveVariableDeclarationIntoWhen")
    override fun consumeAction(storeData: StoreData, action: Action): StateMachineResult<OnoStateData> {
        // Every branch builds from this snapshot; copy() leaves it unchanged, so reads of state
        // after a copy still see the old values.
        val state = castStoreData(storeData)

        return when (action) {
            is OnoActions.SetOnoURL -> StateMachineResult(
                state.copy(baseURL = action.url),
                listOf(OnoCommands.UpdateBaseURL(action.url))
            )

            is OnoActions.ClearMerchant -> StateMachineResult(
                state.copy(
                    merchantId = null,
                    merchantToken = null
                ),
                listOf<Command>(OnoCommands.ClearMerchant()).let { commands ->
                    if (action.removeCachedToken) {
                        // state here is the snapshot before the copy above, so the cache clear
                        // receives the merchant ID being removed, which may itself be null.
                        commands + CoreCommands.ClearCachedTransactionToken(state.merchantId)
                    } else {
                        commands
                    }
                }
            )

            is OnoActions.ClearMerchantToken -> StateMachineResult(
                state.copy(
                    merchantToken = null
                ),
                listOf<Command>(OnoCommands.ClearMerchantToken()).let { commands ->
                    if (action.removeCachedToken) {
                        // Only the token is dropped and the merchant ID stays, so a later
                        // ServiceReady, StartTransaction or GetServiceStatus can fetch a new token
                        // for it. apiFailedActions reaches this branch with removeCachedToken set
                        // to true.
                        commands + CoreCommands.ClearCachedTransactionToken(state.merchantId)
                    } else {
                        commands
                    }
                }
            )

            is OnoActions.IdentifyMerchant -> StateMachineResult(
                state.copy(
                    merchantId = action.id
                ),
                listOf(
                    OnoCommands.UpdateMerchantIdentity(action.id),
                    CoreActions.FetchOnoAuthenticationToken(action.id)
                )
            )

            is CoreCommands.ServiceReady -> {
                // Fetches a token only when a merchant is known but has no token yet; unlike
                // getServiceStatus, this branch does not set isFetchingToken.
                if (state.merchantId != null && state.merchantToken == null) {
                    StateMachineResult(state, listOf(CoreActions.FetchOnoAuthenticationToken(state.merchantId)))
                } else StateMachineResult(state)
            }

            is TerminalActions.StartTransaction -> {
                // Without a merchant the transaction fails at once. A missing token only triggers
                // a fetch and does not fail or hold the transaction here; with both present
                // nothing is emitted.
                if (state.merchantId == null) {
                    StateMachineResult(
                        state,
                        listOf(
                            TerminalActions.FailTransaction(Http.NoMerchantId())
                        )
                    )
                } else if (state.merchantToken == null) {
                    StateMachineResult(
                        state,
                        listOf(
                            CoreActions.FetchOnoAuthenticationToken(state.merchantId)
                        )
                    )
                } else {
                    StateMachineResult(state)
                }
            }

            is OnoActions.FetchedMerchantSecret -> onoAuthenticationSuccessful(state, action)

            is OnoActions.FetchOnoAuthenticationTokenFailed -> onoAuthenticationFailed(state, action)

            is TransactionCommands.AuthorizeTransaction -> {
                // authorizationError is reset even on this early failure, so
                // getLastResponseFailedAfterPending cannot later report an error left over from an
                // earlier authorization.
                if (state.merchantId == null) {
                    StateMachineResult(
                        state.copy(authorizationError = null),
                        listOf(TransactionActions.AuthorizationFailed(Http.NoMerchantId(), null))
                    )
                } else {
                    // Because it is used as a value, this when must cover every TransactionType.
                    // GOODS and REFUND differ only in the command sent and in GOODS also saving
                    // debug data for the activity timeline.
                    when (action.transaction.transactionType) {
                        // The builder returns a result with an optional body and an error text.
                        // stateMachineResult is assigned only when body is an
                        // OnoChargeTransactionBody. That path records the client transaction ID
                        // being authorized and the start time that timeLimitReached measures from.
                        // The BIN is derived from the masked PAN and is null when the transaction
                        // has none.
                        TransactionType.GOODS -> OnoChargeTransactionBody.bodyFromTerminalAndTransaction(
                            state.merchantId,
                            action.terminal,
                            action.transaction
                        ).let { result ->
                            var stateMachineResult: StateMachineResult<OnoStateData>? = null

                            (result.body as? OnoChargeTransactionBody)?.let { body ->
                                stateMachineResult = updateRequestId(state.copy(
                                    authorizationError = null,
                                    busyAuthorizingClientId = action.transaction.clientTransactionId,
                                    startedAuthorizingAtTimeMillis = Logger.currentTimeMillis
                                )).let { updatedState ->
                                    StateMachineResult(updatedState, listOf(
                                        ActivityTimelineActions.SaveTransactionDebugData(action.transaction, action.terminal),
                                        OnoCommands.AuthorizeTransaction(
                                            body,
                                            action.transaction.maskedPan?.let { maskedPan ->
                                                OnoModuleUtils.getBinFromMaskedPan(maskedPan.value)
                                            },
                                            getNextRequestId(state),
                                            action.includeReceiptInfo,
                                        )
                                    ))
                                }
                            }

                            // Reached when the body is missing or of another type. Only
                            // authorizationError is cleared, no request ID is reserved, and a null
                            // error is replaced by an empty string before the imported unary minus
                            // is applied.
                            stateMachineResult ?: StateMachineResult(state.copy(authorizationError = null), listOf(
                                TransactionActions.AuthorizationFailed(TransactionErrorDetails.TransactionBodyMissing(
                                    -(result.error ?: "")
                                ), null))
                            )
                        }

                        // Same flow as GOODS, but it sends RefundTransaction and no debug-data
                        // action. The request ID given to the command is computed from the
                        // original state and equals what updateRequestId stores; for example,
                        // currentRequestID 4 becomes 5 in both.
                        TransactionType.REFUND -> OnoChargeTransactionBody.bodyFromTerminalAndTransaction(
                            state.merchantId,
                            action.terminal,
                            action.transaction
                        ).let { result ->
                            var stateMachineResult: StateMachineResult<OnoStateData>? = null

                            (result.body as? OnoChargeTransactionBody)?.let { body ->
                                stateMachineResult = updateRequestId(state.copy(
                                    authorizationError = null,
                                    busyAuthorizingClientId = action.transaction.clientTransactionId,
                                    startedAuthorizingAtTimeMillis = Logger.currentTimeMillis
                                )).let { updatedState ->
                                    StateMachineResult(
                                        updatedState,
                                        listOf(OnoCommands.RefundTransaction(
                                            body,
                                            action.transaction.maskedPan?.let { maskedPan ->
                                                OnoModuleUtils.getBinFromMaskedPan(maskedPan.value)
                                            },
                                            getNextRequestId(state),
                                            action.includeReceiptInfo
                                        ))
                                    )
                                }
                            }

                            // Same fallback as for GOODS when no charge body could be built.
                            stateMachineResult ?: StateMachineResult(state.copy(authorizationError = null), listOf(
                                TransactionActions.AuthorizationFailed(TransactionErrorDetails.TransactionBodyMissing(
                                    -(result.error ?: "")
                                ), null))
                            )
                        }
                    }
                }
            }

            is OnoActions.AuthorizationFailed -> StateMachineResult(
                state,
                apiFailedActions(action.errorDetails, listOf(
                    TransactionActions.AuthorizationFailed(action.errorDetails, action.maybeOnoTransactionId, action.clientTransactionId)
                ))
            )

            is TransactionCommands.FinalizeTransaction -> {
                // Without a merchant, finalization fails immediately with false as the retryable
                // flag and the attempt passed through. busyFinalizingTransactionId is not set.
                if (state.merchantId == null) {
                    StateMachineResult(
                        state,
                        listOf(TransactionActions.FinalizationFailed(action.switchTransactionId, Http.NoMerchantId(), false, action.attempt))
                    )
                } else {
                    // Marks this switch transaction as being finalized, so only
                    // FinalizationFailed, FinalizationResponse and FinalizationTimeoutReached
                    // carrying this ID are acted on. The timeout comes from the schedule at the
                    // given attempt: attempt 0 gives 2, and attempt 7 gives the last entry, 30.
                    StateMachineResult(
                        updateRequestId(state.copy(
                            busyFinalizingTransactionId = action.switchTransactionId
                        )),
                        listOf(
                            OnoCommands.FinalizeTransaction(
                                action.switchTransactionId,
                                action.switchTransactionState,
                                action.finalizationData.finalizeState,
                                OnoFinalizationBody(
                                    action.clientTransactionId, action.switchTransactionId,
                                    action.sdkTransactionId, action.finalizationData.tlv,
                                    action.attempt
                                ),
                                getSubmissionRetryTimeout(state, action.attempt),
                                getNextRequestId(state)
                            )
                        )
                    )
                }
            }

            is OnoActions.FinalizationFailed -> {
                // Failures for another transaction, or arriving after this finalization has ended,
                // are ignored.
                if (state.busyFinalizingTransactionId == action.transactionId) {
                    when {
                        // While scheduled retries remain (attempt 0 to 3), nothing is emitted and
                        // the busy ID is kept. The resend comes from FinalizationTimeoutReached,
                        // which raises the attempt.
                        action.hasRetryableError() && (action.finalizationBody.attempt < state.networkPostRetrySchedule.size) -> {
                            StateMachineResult(state)
                        }

                        // Out of scheduled retries but still inside five minutes of
                        // startedAuthorizingAtTimeMillis, the busy ID stays set and the user is
                        // asked to retry or void. With no recorded start time, timeLimitReached is
                        // true and this case is skipped.
                        action.hasRetryableError() && !timeLimitReached(state) -> {
                            StateMachineResult(
                                state,
                                listOf(TransactionActions.AskUserForRetryOrVoid("Retry or Quit transaction finalization"))
                            )
                        }

                        else -> {
                            // A non-retryable error, or a retryable one past the time limit, ends
                            // finalization. Clearing the busy ID makes later events for it no-ops,
                            // and an Unauthorized error also appends ClearMerchantToken(true).
                            StateMachineResult(
                                state.copy(
                                    busyFinalizingTransactionId = null
                                ),
                                apiFailedActions(action.errorDetails, listOf(
                                    TransactionActions.FinalizationFailed(action.finalizationBody.transactionId, action.errorDetails, action.hasRetryableError(), action.finalizationBody.attempt)
                                ))
                            )
                        }

                    }
                } else {
                    StateMachineResult(state)
                }
            }

            is OnoActions.FinalizationResponse -> {
                // A response is forwarded, and the busy ID cleared, only when it matches the
                // finalization in flight; a late response for another ID is dropped.
                if (state.busyFinalizingTransactionId == action.switchTransactionId) {
                    StateMachineResult(
                        state.copy(
                            busyFinalizingTransactionId = null
                        ),
                        listOf(TransactionActions.FinalizationResponse(action.switchTransactionId, action.transactionState, action.message))
                    )
                } else {
                    StateMachineResult(state)
                }
            }

            is OnoActions.FinalizationTimeoutReached -> {
                // Resends only while the same finalization is still busy and attempt is below the
                // schedule size. For example, a timeout at attempt 2 resends as attempt 3 with
                // timeout 30. At attempt 3 it resends as attempt 4, which is past the end, so
                // last() gives 30 again. A timeout at attempt 4 stops.
                if (state.busyFinalizingTransactionId == action.transactionId && (action.finalizationBody.attempt < state.networkPostRetrySchedule.size)) {
                    StateMachineResult(
                        updateRequestId(state),
                        listOf(
                            OnoCommands.FinalizeTransaction(
                                action.transactionId, action.transactionState, action.finalizeState, action.finalizationBody.copy(attempt = action.finalizationBody.attempt + 1),
                                getSubmissionRetryTimeout(state, action.finalizationBody.attempt + 1), getNextRequestId(state)
                            )
                        )
                    )
                } else {
                    StateMachineResult(state)
                }
            }

            is OnoActions.ScheduledLookupTimeoutReached -> {
                // Re-queries the last response for the client transaction still being authorized,
                // raising the attempt and tagging the lookup with a connection-timeout error that
                // getLastResponseByClientTransactionId stores as authorizationError. It stops once
                // attempt reaches the schedule size or another client ID is busy.
                if (state.busyAuthorizingClientId == action.clientTransactionId && (action.attempt < state.networkPostRetrySchedule.size)) {
                    StateMachineResult(
                        updateRequestId(state),
                        listOf(
                            OnoActions.GetLastResponseByClientId(
                                action.clientTransactionId, action.attempt + 1,
                                Http.ConnectionTimeout(null, null),
                                action.includeReceiptInfo
                            )
                        )
                    )
                } else {
                    StateMachineResult(state)
                }
            }

            is TransactionCommands.SubmitSignature -> {
                // Without a merchant the signature submission fails at once as non-retryable, and
                // no transaction is marked busy.
                if (state.merchantId == null) {
                    StateMachineResult(
                        state,
                        listOf(TransactionActions.SignatureSubmissionFailed(Http.NoMerchantId(), false))
                    )
                } else {
                    // Follows the same pattern as finalization. The busy ID gates later
                    // SubmitSignatureFailed, SignatureSubmittedSuccessfully and
                    // SignatureSubmissionTimeoutReached events, and the timeout is picked from the
                    // schedule by attempt.
                    StateMachineResult(
                        updateRequestId(state.copy(
                            busySubmittingSignatureForTransactionId = action.switchTransactionId
                        )),
                        listOf(
                            OnoCommands.SubmitSignature(
                                action.switchTransactionId,
                                OnoSignatureBody(
                                    action.clientTransactionId, action.switchTransactionId,
                                    action.signature, action.attempt
                                ),
                                getSubmissionRetryTimeout(state, action.attempt),
                                getNextRequestId(state)
                            )
                        )
                    )
                }
            }

            is OnoActions.SignatureSubmissionTimeoutReached -> signatureSubmissionTimeoutReached(state, action)

            is OnoActions.SignatureSubmittedSuccessfully -> signatureSubmittedSuccessfully(state, action)

            is OnoActions.SubmitSignatureFailed -> signatureSubmissionFailed(state, action)

            is TerminalCommands.CheckForUpdates -> {
                // The failure goes out as OnoActions.CheckForUpdatesFailed, which this machine
                // consumes again below and turns into TerminalActions.UpdatesFailed carrying the
                // error's user description.
                if (state.merchantId == null) {
                    StateMachineResult(
                        state,
                        listOf(OnoActions.CheckForUpdatesFailed(Http.NoMerchantId(), null))
                    )
                } else {
                    StateMachineResult(
                        updateRequestId(state),
                        listOf(
                            OnoCommands.CheckForUpdates(
                                action.terminal,
                                getNextRequestId(state)
                            )
                        )
                    )
                }
            }

            is TransactionCommands.BackgroundVoidTransaction -> backgroundVoidTransaction(state, action)

            is OnoActions.BackgroundVoidResult -> backgroundVoidResult(state, action)

            is TerminalCommands.ProcessRkiServerRequest -> getKeysFromRkiServer(state, action)

            is OnoActions.RkiServerResponse -> processRkiServerResponse(state, action)

            is OnoActions.RkiServerRequestFailed -> rkiRequestFailed(state, action)

            is OnoActions.GetLastResponseByClientId -> getLastResponseByClientTransactionId(state, action)

            is OnoActions.GetLastResponseByClientIdFailed -> getLastResponseFailed(state, action)

            is OnoActions.GetLastResponseByClientIdFailedAfterPending -> getLastResponseFailedAfterPending(state, action)

            is OnoActions.AuthorizationResponse -> authorizationResponse(state, action)

            is OnoActions.RefundResponse -> refundResponse(state, action)

            is OnoActions.CheckForUpdatesFailed -> StateMachineResult(
                state,
                listOf(TerminalActions.UpdatesFailed(action.errorMessage.userDescription))
            )

            is QRTransactionCommands.ChargeTransaction -> chargeTransaction(state, action)

            is QRTransactionCommands.PollChargeStatus -> pollChargeStatus(state, action)

            is QRTransactionCommands.ConfirmQrTransaction -> confirmQrTransaction(state, action)

            is QRTransactionCommands.RejectQrTransaction -> rejectQrTransaction(state, action)

            is QRTransactionCommands.RejectQrTransactionByClientId -> rejectQrTransactionByClientId(state, action)

            is OnoActions.GetServiceStatus -> getServiceStatus(state, action)

            is OnoActions.LookupTransactionByClientId -> lookupTransactionsByClientId(state, action)

            is OnoActions.DeviceLoginResponse -> deviceLoginResponse(state, action)

            is OnoActions.BackgroundVoidByClientId -> backgroundVoidByClientId(state, action)

            is OnoActions.BackgroundVoidByClientIdResult -> backgroundVoidByClientIdResult(state, action)

            else -> unhandledOrIgnored(state, action, OnoActions::class)
        }
    }

    /**
     * Passes the void straight through as a command; the state, including the request ID, is left
     * untouched.
     */
    private fun backgroundVoidByClientId(state: OnoStateData, action: OnoActions.BackgroundVoidByClientId): StateMachineResult<OnoStateData> {
        return StateMachineResult(
            state,
            listOf(
                OnoCommands.BackgroundVoidByClientId(
                    action.clientTransactionId, action.voidBody, action.attempt
                )
            )
        )
    }

    private fun backgroundVoidByClientIdResult(
        state: OnoStateData,
        action: OnoActions.BackgroundVoidByClientIdResult
    ): StateMachineResult<OnoStateData> {
        // A non-200 status with a retryable error schedules a delayed retry, passing the attempt
        // number through unchanged. Any other outcome, success included, removes the stored debug
        // data for that client transaction.
        return if (action.httpStatusCode != 200 && action.voidRetryableError()) {
            StateMachineResult(
                state,
                listOf(
                    OnoCommands.DelayBackgroundVoidTransactionByClientID(
                        action.clientTransactionId,
                        action.voidBody,
                        action.attempt
                    )
                )
            )
        } else {
            StateMachineResult(
                state,
                listOf(PersistenceCommands.RemoveDebugData(action.clientTransactionId))
            )
        }
    }

    /**
     * The command carries the current merchant token, which may be null, together with the
     * caller's completion and error callbacks; a request ID is reserved as for other lookups.
     */
    private fun lookupTransactionsByClientId(
        state: OnoStateData,
        action: OnoActions.LookupTransactionByClientId
    ): StateMachineResult<OnoStateData> {
        return StateMachineResult(
            updateRequestId(state),
            listOf(
                OnoCommands.LookupTransactionByClientId(
                    action.clientTransactionUUID,
                    state.merchantToken,
                    action.onComplete,
                    action.onError,
                    action.includeReceiptInfo,
                    getNextRequestId(state)
                )
            )
        )
    }

    /**
     * A secret is kept only when a merchant ID is known; otherwise it is discarded and the service
     * is reported not ready. Both paths clear isFetchingToken, the flag getServiceStatus checks
     * before starting a fetch.
     */
    private fun onoAuthenticationSuccessful(state: OnoStateData, action: OnoActions.FetchedMerchantSecret): StateMachineResult<OnoStateData> {
        return state.merchantId?.let { merchantId ->
            StateMachineResult(state.copy(
                merchantToken = action.secret,
                isFetchingToken = false
            ), listOf(
                OnoCommands.UpdateMerchantSecret(action.secret),
                OnoCommands.ServiceReady(merchantId)
            ))
        }
            ?: StateMachineResult(state.copy(
                merchantToken = null,
                isFetchingToken = false
            ), listOf(
                OnoCommands.ServiceNotReady(Http.NoMerchantId())
            ))
    }

    /**
     * Any stored token is dropped, and the fetch error becomes the not-ready reason.
     */
    private fun onoAuthenticationFailed(state: OnoStateData, action: OnoActions.FetchOnoAuthenticationTokenFailed): StateMachineResult<OnoStateData> {
        return StateMachineResult(state.copy(
            merchantToken = null,
            isFetchingToken = false
        ), listOf(
            OnoCommands.ServiceNotReady(action.errorDetails)
        ))
    }

    /**
     * Has three outcomes: no merchant, a fetch in progress (reported as Unauthorized), or ready. A
     * missing token with no fetch running starts one and sets isFetchingToken, so a repeated
     * GetServiceStatus before the fetch ends reports not ready instead of fetching twice.
     */
    private fun getServiceStatus(state: OnoStateData, action: OnoActions.GetServiceStatus): StateMachineResult<OnoStateData> {
        return if (state.merchantId == null) {
            StateMachineResult(
                state,
                listOf(OnoCommands.ServiceNotReady(Http.NoMerchantId()))
            )
        } else if (state.merchantToken == null) {
            if (state.isFetchingToken) {
                StateMachineResult(
                    state,
                    listOf(OnoCommands.ServiceNotReady(Http.Unauthorized()))
                )
            } else {
                StateMachineResult(
                    state.copy(isFetchingToken = true),
                    listOf(CoreActions.FetchOnoAuthenticationToken(state.merchantId))
                )
            }
        } else {
            StateMachineResult(
                state,
                listOf(OnoCommands.ServiceReady(state.merchantId))
            )
        }
    }

    /**
     * For an Unauthorized error, appends ClearMerchantToken(true), which clears both the in-memory
     * token and the cached one for the current merchant; other errors leave the list as given. The
     * authorization, finalization, signature and RKI failure paths pass through here.
     */
    private fun apiFailedActions(errorDetails: ErrorDetails, actions: List<Action>) =
        if (errorDetails is Http.Unauthorized) {
            actions + OnoActions.ClearMerchantToken(true)
        } else {
            actions
        }

    private fun rkiRequestFailed(
        state: OnoStateData,
        action: OnoActions.RkiServerRequestFailed
    ): StateMachineResult<OnoStateData> {

        // Retries a retryable RKI failure while attempt is below 5, sending attempt + 1 with the
        // same request ID. A failure at attempt 4 retries as 5, and a failure at attempt 5 gives
        // up. An Unauthorized error appends a token clear even when a retry is sent.
        return StateMachineResult(
            state,
            apiFailedActions(
                action.errorDetails, listOf(
                    if (action.hasRetryableError() && action.attempt < 5) {
                        OnoCommands.RetryRkiServerRequest(
                            action.terminal,
                            action.rkiRequestMap,
                            action.requestID,
                            action.attempt + 1
                        )
                    } else {
                        // Logged only on the final failure, and it runs as a side effect while the
                        // result list is being built.
                        Logger.d(
                            tag = tag(),
                            message = "RKI Failed. ${action.errorDetails.userDescription}",
                            component = Logger.Component.RKI_COMPONENT
                        )

                        TerminalActions.RkiFailed(action.errorDetails)
                    }
                )
            )
        )
    }

    /**
     * Hands the server's key data back to the terminal module unchanged.
     */
    private fun processRkiServerResponse(state: OnoStateData, action: OnoActions.RkiServerResponse): StateMachineResult<OnoStateData> {
        return StateMachineResult(
            state,
            listOf(
                TerminalActions.RkiServerResponse(
                    action.terminal,
                    action.rkiResponseData
                )
            )
        )
    }

    private fun getKeysFromRkiServer(state: OnoStateData, action: TerminalCommands.ProcessRkiServerRequest): StateMachineResult<OnoStateData> {
        // The body is the terminal's RKI request map plus model and serial number. With Kotlin's
        // map plus, these two entries replace any same-named keys from the request data.
        val body = action.rkiRequestData.valueMap + mapOf(
            "terminalModel" to action.terminal.getFQModel(),
            "terminalSerialNo" to action.terminal.getFQSerialNumber()
        )
        // A request ID is reserved only when a request is actually sent; without a merchant, RKI
        // fails at once and the state is unchanged.
        return StateMachineResult(
            if (state.merchantId == null) state else updateRequestId(state),
            if (state.merchantId == null) {
                listOf(TerminalActions.RkiFailed(Http.NoMerchantId()))
            } else {
                listOf(
                    OnoCommands.ProcessRkiServerRequest(
                        action.terminal,
                        SensitiveMap(body),
                        getNextRequestId(state)
                    )
                )
            }
        )
    }

    /**
     * Forwards the void with its attempt number; no merchant check or request ID is involved.
     */
    private fun backgroundVoidTransaction(state: OnoStateData, action: TransactionCommands.BackgroundVoidTransaction): StateMachineResult<OnoStateData> {
        return StateMachineResult(
            state,
            listOf(
                OnoCommands.BackgroundVoidTransaction(action.transaction, action.attempt)
            )
        )
    }

    private fun backgroundVoidResult(state: OnoStateData, action: OnoActions.BackgroundVoidResult): StateMachineResult<OnoStateData> {
        // Retryable non-200 results are delayed with the same transaction and attempt. Every other
        // result, including 200, ends the void with nothing emitted.
        return if (action.httpStatusCode != 200 && action.voidRetryableError()) {
            StateMachineResult(
                state,
                listOf(
                    OnoCommands.DelayBackgroundVoidTransaction(action.transaction, action.attempt)
                )
            )
        } else {
            StateMachineResult(state)
        }
    }

    /**
     * Mirrors finalization failure handling but has no ask-the-user step. While attempts remain, a
     * retryable error waits for SignatureSubmissionTimeoutReached to resend. Otherwise the busy ID
     * is cleared and the failure is reported with its retryable flag.
     */
    private fun signatureSubmissionFailed(state: OnoStateData, action: OnoActions.SubmitSignatureFailed): StateMachineResult<OnoStateData> {
        return if (state.busySubmittingSignatureForTransactionId == action.transactionId) {
            if (action.hasRetryableError() && (action.signatureBody.attempt < state.networkPostRetrySchedule.size)) {
                StateMachineResult(state)
            } else {
                StateMachineResult(
                    state.copy(
                        busySubmittingSignatureForTransactionId = null
                    ),
                    apiFailedActions(action.errorDetails, listOf(
                        TransactionActions.SignatureSubmissionFailed(
                            action.errorDetails,
                            action.hasRetryableError()
                        )
                    ))
                )
            }
        } else {
            StateMachineResult(state)
        }
    }

    private fun signatureSubmissionTimeoutReached(state: OnoStateData, action: OnoActions.SignatureSubmissionTimeoutReached): StateMachineResult<OnoStateData> {
        // Resends the signature as attempt + 1 with that attempt's timeout, but only while it is
        // still the busy submission and attempt is below the schedule size. For example, attempt 0
        // resends as attempt 1 with timeout 5.
        return if (state.busySubmittingSignatureForTransactionId == action.transactionId && (action.signatureBody.attempt < state.networkPostRetrySchedule.size)) {
            StateMachineResult(
                updateRequestId(state),
                listOf(
                    OnoCommands.SubmitSignature(
                        action.transactionId, action.signatureBody.copy(attempt = action.signatureBody.attempt + 1),
                        getSubmissionRetryTimeout(state, action.signatureBody.attempt + 1), getNextRequestId(state)
                    )
                )
            )
        } else {
            StateMachineResult(state)
        }
    }

    private fun signatureSubmittedSuccessfully(state: OnoStateData, action: OnoActions.SignatureSubmittedSuccessfully): StateMachineResult<OnoStateData> {
        // Only the submission in flight clears the busy ID and reports success; confirmations for
        // other IDs are ignored.
        return if (state.busySubmittingSignatureForTransactionId == action.transactionId) {
            StateMachineResult(
                state.copy(
                    busySubmittingSignatureForTransactionId = null
                ),
                listOf(
                    TransactionActions.SignatureSubmitted()
                )
            )
        } else {
            StateMachineResult(state)
        }
    }

    /**
     * Reads the ID from the state it is given. Callers pass the state from before updateRequestId,
     * so the result equals the value updateRequestId stores.
     */
    private fun getNextRequestId(currentState: OnoStateData) = currentState.currentRequestID + 1

    /**
     * Returns a copy and leaves the input state's ID unchanged, which is why a later
     * getNextRequestId(state) in the same branch still lines up.
     */
    private fun updateRequestId(stateData: OnoStateData) = stateData.copy(
        currentRequestID = stateData.currentRequestID + 1
    )

    /**
     * Maps an attempt to its timeout: attempts 0, 1, 2 and 3 give 2, 5, 10 and 30, and any later
     * attempt reuses the last entry, 30. attempt must not be negative and the schedule must not be
     * empty, or the lookup throws.
     */
    private fun getSubmissionRetryTimeout(state: OnoStateData, attempt: Int) = if (attempt < state.networkPostRetrySchedule.size) {
        state.networkPostRetrySchedule[attempt]
    } else {
        state.networkPostRetrySchedule.last()
    }

    private fun getLastResponseByClientTransactionId(state: OnoStateData, action: OnoActions.GetLastResponseByClientId): StateMachineResult<OnoStateData> {
        // An Unauthorized lookup becomes OnoActions.AuthorizationFailed, which runs through
        // apiFailedActions and so also clears the token.
        return when (action.errorDetails) {
            is Http.Unauthorized -> {
                StateMachineResult(
                    state,
                    listOf(
                        OnoActions.AuthorizationFailed(
                            action.errorDetails.statusCode,
                            action.errorDetails,
                            action.maybeOnoTransactionId,
                            action.clientTransactionId
                        )
                    )
                )
            }
            else -> {
                // Any other error details are kept as authorizationError, so
                // getLastResponseFailedAfterPending can report the original cause. The client ID
                // is marked busy again before the lookup is sent with the timeout for its attempt.
                StateMachineResult(
                    updateRequestId(
                        state.copy(
                            authorizationError = action.errorDetails,
                            busyAuthorizingClientId = action.clientTransactionId
                        )
                    ),
                    listOf(
                        OnoCommands.GetLastResponseByClientId(
                            action.clientTransactionId,
                            action.attempt,
                            getNextRequestId(state),
                            action.includeReceiptInfo,
                            getSubmissionRetryTimeout(state, action.attempt)
                        )
                    )
                )
            }
        }
    }

    /**
     * Reports the stored authorizationError in preference to the one on this action, passes null
     * as the ono transaction ID, then clears both the stored error and the busy client ID.
     */
    private fun getLastResponseFailedAfterPending(state: OnoStateData, action: OnoActions.GetLastResponseByClientIdFailedAfterPending): StateMachineResult<OnoStateData> {
        val updatedAction = OnoActions.AuthorizationFailed(action.httpStatusCode,
            state.authorizationError ?: action.errorDetails,
            null
        )
        return StateMachineResult(
            state.copy(
                authorizationError = null,
                busyAuthorizingClientId = null
            ),
            listOf(updatedAction)
        )
    }

    private fun getLastResponseFailed(state: OnoStateData, action: OnoActions.GetLastResponseByClientIdFailed): StateMachineResult<OnoStateData> {
        // Failures for a client ID that is no longer being authorized are ignored. Otherwise
        // retryAttempts counts failures against the four-entry schedule: the first four only raise
        // it from 0 to 4. The fifth resets it to 0, clears the authorization state and asks the
        // user to retry or void.
        return if (state.busyAuthorizingClientId != action.clientTransactionId) {
            StateMachineResult(state)
        } else if (state.retryAttempts < state.networkPostRetrySchedule.size) {
            StateMachineResult(
                state.copy(
                    retryAttempts = state.retryAttempts + 1
                )
            )
        } else {
            StateMachineResult(
                state.copy(
                    authorizationError = null,
                    busyAuthorizingClientId = null,
                    retryAttempts = 0
                ), listOf(
                    TransactionActions.AskUserForRetryOrVoid(
                        "Retry or Quit transaction authorization"
                    )
                )
            )
        }
    }

    private fun authorizationResponse(state: OnoStateData, action: OnoActions.AuthorizationResponse): StateMachineResult<OnoStateData> {
        // A pending charge result is re-queried while attempt is below 5 and a client transaction
        // ID is present, and the busy client ID stays set during these follow-ups. For example, a
        // pending result at attempt 4 queues attempt 5, and one at attempt 5 fails as stuck in
        // pending. Any non-pending result clears the busy ID and is forwarded.
        return if (action.onoTransactionResult.chargeResult == ChargeResult.CHARGE_PENDING.value) {
            val clientTransactionId = action.onoTransactionResult.clientTransactionId
            if (action.attempt < 5 && clientTransactionId != null) {
                StateMachineResult(
                    state, listOf(
                        OnoCommands.GetLastResponseByClientIdAfterPending(
                            clientTransactionId,
                            action.attempt + 1,
                            getNextRequestId(state),
                            action.receiptInfo
                        )
                    )
                )
            } else {
                StateMachineResult(
                    state.copy(),
                    listOf(
                        TransactionActions.AuthorizationFailed(
                            TransactionErrorDetails.TransactionStuckInPendingState(),
                            action.onoTransactionResult.switchTransactionId,
                            action.onoTransactionResult.clientTransactionId
                        )
                    )
                )
            }
        } else {
            StateMachineResult(
                state.copy(busyAuthorizingClientId = null),
                listOf(
                    TransactionActions.AuthorizationResponse(action.onoTransactionResult)
                )
            )
        }
    }

    private fun refundResponse(state: OnoStateData, action: OnoActions.RefundResponse): StateMachineResult<OnoStateData> {
        // Handled exactly as authorizationResponse, including forwarding a final refund result as
        // TransactionActions.AuthorizationResponse.
        return if (action.onoTransactionResult.chargeResult == ChargeResult.CHARGE_PENDING.value) {
            val clientTransactionId = action.onoTransactionResult.clientTransactionId
            if (action.attempt < 5 && clientTransactionId != null) {
                StateMachineResult(
                    state, listOf(
                        OnoCommands.GetLastResponseByClientIdAfterPending(
                            clientTransactionId,
                            action.attempt + 1,
                            getNextRequestId(state),
                            action.receiptInfo
                        )
                    )
                )
            } else {
                StateMachineResult(
                    state.copy(),
                    listOf(
                        TransactionActions.AuthorizationFailed(
                            TransactionErrorDetails.TransactionStuckInPendingState(),
                            action.onoTransactionResult.switchTransactionId,
                            action.onoTransactionResult.clientTransactionId
                        )
                    )
                )
            }
        } else {
            StateMachineResult(
                state.copy(busyAuthorizingClientId = null),
                listOf(
                    TransactionActions.AuthorizationResponse(action.onoTransactionResult)
                )
            )
        }
    }

    private fun chargeTransaction(state: OnoStateData, action: QRTransactionCommands.ChargeTransaction): StateMachineResult<OnoStateData> {
        // A request ID is reserved on both paths, including the immediate failure without a
        // merchant, which passes true as its last argument. The command carries the merchant token
        // as currently stored, which may be null, and the caller's send delay.
        return if (state.merchantId == null) {
            StateMachineResult(
                updateRequestId(state),
                listOf(
                    QRTransactionActions.ChargeTransactionFailed(null, Http.NoMerchantId(), null, action.transaction.clientTransactionId, true)
                )
            )
        } else {
            val onoChargeTransactionBody = OnoChargeTransactionBody.bodyFromTransaction(state.merchantId, action.transaction)
            StateMachineResult(
                updateRequestId(state),
                listOf(
                    OnoCommands.ChargeTransaction(
                        onoChargeTransactionBody,
                        getNextRequestId(state),
                        state.merchantToken,
                        action.sendAfterDelayMillis,
                        action.includeReceiptInfo
                    )
                )
            )
        }
    }

    /**
     * Polling has no merchant check here; it only reserves a request ID and forwards the IDs,
     * delay and receipt flag.
     */
    private fun pollChargeStatus(state: OnoStateData, action: QRTransactionCommands.PollChargeStatus): StateMachineResult<OnoStateData> {
        return StateMachineResult(
            updateRequestId(state),
            listOf(
                OnoCommands.PollChargeStatus(
                    action.clientTransactionId,
                    action.switchTransactionId,
                    getNextRequestId(state),
                    action.sendAfterDelayMillis,
                    action.includeReceiptInfo
                )
            )
        )
    }

    /**
     * Confirms a QR payment with a finalization body built from the QR code; the state, including
     * currentRequestID, is returned unchanged.
     */
    private fun confirmQrTransaction(state: OnoStateData, action: QRTransactionCommands.ConfirmQrTransaction): StateMachineResult<OnoStateData> {
        return StateMachineResult(
            state,
            listOf(
                OnoCommands.ConfirmTransaction(
                    OnoFinalizationBody(
                        action.clientTransactionId, action.switchTransactionId,
                        action.sdkUniqueId, action.qrPaymentInfo.code
                    ),
                    getNextRequestId(state),
                    action.sendAfterDelayMillis
                )
            )
        )
    }

    /**
     * Uses the same body shape as confirmation, but sent as a rejection.
     */
    private fun rejectQrTransaction(state: OnoStateData, action: QRTransactionCommands.RejectQrTransaction): StateMachineResult<OnoStateData> {
        return StateMachineResult(
            state,
            listOf(
                OnoCommands.RejectTransaction(
                    OnoFinalizationBody(
                        action.clientTransactionId, action.switchTransactionId,
                        action.sdkUniqueId, action.qrPaymentInfo.code
                    ),
                    getNextRequestId(state),
                    action.sendAfterDelayMillis
                )
            )
        )
    }

    private fun rejectQrTransactionByClientId(state: OnoStateData, action: QRTransactionCommands.RejectQrTransactionByClientId): StateMachineResult<OnoStateData> {
        // The payment method sent with a rejection by client ID is always the MASTERPASS switch
        // name, whatever the action contains.
        val additionalParameters = mapOf("paymentMethod" to PaymentType.MASTERPASS.onoSwitchName)
        return StateMachineResult(
            updateRequestId(state),
            listOf(
                OnoCommands.RejectTransactionByClientId(
                    OnoRejectByClientIdBody(
                        action.clientTransactionId,
                        action.sdkUniqueId,
                        additionalParameters
                    ),
                    getNextRequestId(state),
                    action.sendAfterDelayMillis
                )
            )
        )
    }

    // Reached when no authorization start time is known or five minutes have passed since it
    private fun timeLimitReached(state: OnoStateData) =
        (state.startedAuthorizingAtTimeMillis == null) || Logger.currentTimeMillis >= (state.startedAuthorizingAtTimeMillis + 5 * 60 * 1000)

    private fun deviceLoginResponse(state: OnoStateData, action: OnoActions.DeviceLoginResponse): StateMachineResult<OnoStateData> {
        return action.loginData.let { loginResult ->
            val merchant = loginResult.merchant
            val transactionToken = loginResult.transactionToken
            // Login data is fed back in as actions only when it carries both a merchant and a
            // token and the state lacks a merchant ID or a token. IdentifyMerchant is listed first
            // because onoAuthenticationSuccessful discards a secret while no merchant ID is set;
            // IdentifyMerchant also emits its own token fetch.
            if (merchant != null && transactionToken != null && (state.merchantId == null || state.merchantToken == null)) {
                StateMachineResult(state, listOf(
                    OnoActions.IdentifyMerchant(merchant.merchantId),
                    OnoActions.FetchedMerchantSecret(SensitiveString(transactionToken))
                ))
            } else StateMachineResult(state)
        }
    }

}
