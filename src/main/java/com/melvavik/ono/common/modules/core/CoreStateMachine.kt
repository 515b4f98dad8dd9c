/*
 * Reduces core-module actions into a new CoreStateData plus a list of follow-up commands and
 * actions. consumeAction casts the shared store data, then routes each action to an inline branch
 * or a private helper; most helpers leave state untouched and only queue work. Credentials enter
 * state only through ServiceAuthenticated and leave it only through ServiceNotAuthenticated, while
 * SetAuthentication and ClearAuthentication merely emit commands. Auth-token fetching keeps a
 * bounded retry counter, and feature flags can be re-fetched on a schedule depending on OnoSDK's
 * update strategy.
 */
package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.OnoFeatureUpdateStrategy
import com.melvavik.ono.common.modules.core.models.DebuggingInfo
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.terminal.TerminalActions.SetTerminalConfig
import com.melvavik.ono.common.modules.terminal.TerminalCommands.TerminalConnected
import com.melvavik.ono.common.modules.timing.TimingCommands.ScheduleDispatch
import com.melvavik.ono.common.modules.transaction.enums.PaymentProcessor
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.store.StoreData

object CoreStateMachine : StateMachine<CoreStateData> {

    override val name: String = "Core"

    /**
     * Besides CoreActions, this also reacts to the terminal module's SetTerminalConfig and
     * TerminalConnected; any other action goes to unhandledOrIgnored with CoreActions named as the
     * owner.
     */
    override fun consumeAction(
        storeData: StoreData,
        action: Action,
    ): StateMachineResult<CoreStateData> {
        val state = castStoreData(storeData)

        return when (action) {
            is CoreActions.SetBaseCoreURL -> {
                // The same url is written to state and carried by UpdateBaseURL, so the stored
                // value and the command never differ.
                StateMachineResult(
                    state.copy(baseUrl = action.url),
                    listOf(CoreCommands.UpdateBaseURL(baseURL = action.url)),
                )
            }

            is CoreActions.SetAuthentication -> {
                setCoreAuthentication(state, action)
            }

            is CoreActions.FetchOnoAuthenticationToken -> {
                // Without either credential the request is dropped with no command at all; with
                // one, the retry counter restarts at 0 so each fresh fetch gets the full retry
                // budget.
                if (state.hasAuthentication) {
                    StateMachineResult(
                        state.copy(onoAuthTokenFetchAttempts = 0),
                        listOf(
                            CoreCommands.FetchOnoAuthenticationToken(
                                action.onoMerchantId,
                                state.authenticationToken,
                                state.integrationAuthentication,
                            ),
                        ),
                    )
                } else {
                    StateMachineResult(state)
                }
            }

            is CoreActions.RetryFetchOnoAuthToken -> {
                // Retries continue while the counter is below the max: after a fresh fetch at 0
                // with max 3, retries run at counts 0, 1 and 2 (raising it to 3), and the fourth
                // retry falls to the failure branch.
                if (state.hasAuthentication && state.onoAuthTokenFetchAttempts < state.maxAttemptsToFetchOnoAuthToken) {
                    StateMachineResult(
                        state.copy(onoAuthTokenFetchAttempts = state.onoAuthTokenFetchAttempts + 1),
                        listOf(
                            CoreCommands.FetchOnoAuthenticationToken(
                                action.onoMerchantId,
                                state.authenticationToken,
                                state.integrationAuthentication,
                            ),
                        ),
                    )
                } else {
                    // Also reached at once when credentials are missing; the counter is left as it
                    // is, and the failure goes to the Ono module with the original error details.
                    StateMachineResult(state, listOf(OnoActions.FetchOnoAuthenticationTokenFailed(action.onoMerchantId, action.errorDetails)))
                }
            }

            is CoreActions.ClearAuthentication -> {
                clearAuthentication(state)
            }

            is CoreActions.AssociateThisDeviceWithBusiness -> {
                associateThisDeviceWithBusiness(state)
            }

            is CoreActions.PushTransactionCompleteData -> {
                // The terminal config is looked up by the terminal's manufacturer; a null terminal
                // or an unconfigured manufacturer gives a null config.
                val debuggingInfo =
                    DebuggingInfo(
                        timeline = action.activityTimeline,
                        paymentProcessor = PaymentProcessor.ONO,
                        transaction = action.transaction,
                        terminal = action.terminal,
                        summarizedTiming = action.summarizedTiming,
                        terminalConfig = state.terminalConfigs[action.terminal?.manufacturer],
                        transactionError = action.transaction.transactionError,
                    )
                // The transaction state's postToCoreApprovedApi flag alone picks the approved or
                // failed command; both carry the same debugging info.
                if (action.transaction.state.postToCoreApprovedApi) {
                    StateMachineResult(
                        state,
                        listOf(
                            CoreCommands.TransactionApproved(
                                clientTransactionId = action.transaction.clientTransactionId,
                                debuggingInfo = debuggingInfo,
                            ),
                        ),
                    )
                } else {
                    StateMachineResult(
                        state,
                        listOf(
                            CoreCommands.TransactionFailed(
                                clientTransactionId = action.transaction.clientTransactionId,
                                debuggingInfo = debuggingInfo,
                            ),
                        ),
                    )
                }
            }

            is SetTerminalConfig -> {
                // Map addition replaces any existing config for the same manufacturer, so the
                // latest SetTerminalConfig wins.
                StateMachineResult(
                    state.copy(
                        terminalConfigs = state.terminalConfigs + (action.manufacturer to action.config),
                    ),
                )
            }

            is TerminalConnected -> {
                linkTerminalAndHardware(state, action)
            }

            is CoreActions.NullApiInterface -> {
                // Only counts; the counter has no cap and nothing in this reducer resets it.
                StateMachineResult(state.copy(unhandledApiTriesBeforeBaseUrlConfig = state.unhandledApiTriesBeforeBaseUrlConfig + 1))
            }

            is CoreActions.GetServiceStatus -> {
                getServiceStatus(state, action)
            }

            is CoreActions.ServiceAuthenticated -> {
                nativeServiceAuthenticationUpdated(state, action)
            }

            is CoreActions.ServiceNotAuthenticated -> {
                nativeServiceAuthenticationCleared(state)
            }

            is CoreActions.DeviceAndBusinessAssociationFailed -> StateMachineResult(state)
            is CoreActions.TerminalAndDeviceAssociationFailed -> StateMachineResult(state)
            is CoreActions.DeviceAndBusinessAssociatedSuccessfully -> StateMachineResult(state)
            is CoreActions.TerminalAndBusinessAssociatedSuccessfully -> StateMachineResult(state)
            is CoreActions.FetchFeatureFlags -> fetchFeatureFlags(state)
            is CoreActions.CoreFeatureFlags -> handleCoreFeatureFlags(state, action)
            is CoreActions.NoSessionFound -> coreSessionInfoNotFound(state)
            is CoreActions.FetchUserSessionFailed -> fetchUserSessionInfoApiFailed(state, action)
            else -> unhandledOrIgnored(state, action, CoreActions::class)
        }
    }

    /**
     * Emits FetchFeatures without a state change; periodic re-fetching is re-armed in
     * handleCoreFeatureFlags, not here.
     */
    private fun fetchFeatureFlags(state: CoreStateData): StateMachineResult<CoreStateData> {
        return StateMachineResult(state, listOf(CoreCommands.FetchFeatures()))
    }

    /**
     * A failed session lookup is acknowledged without changing state or emitting anything.
     */
    private fun fetchUserSessionInfoApiFailed(state: CoreStateData, action: CoreActions.FetchUserSessionFailed): StateMachineResult<CoreStateData> {
        return StateMachineResult(state)
    }

    /**
     * A missing session is likewise acknowledged with no state change and no follow-up.
     */
    private fun coreSessionInfoNotFound(state: CoreStateData): StateMachineResult<CoreStateData> {
        return StateMachineResult(state)
    }

    /**
     * Stores the received flags on the global OnoSDK as a side effect, then, only under the
     * SdkUpdatedFeatures strategy, schedules another FetchFeatureFlags after fetchIntervalMillis;
     * that action emits FetchFeatures again, so each CoreFeatureFlags re-arms the periodic fetch.
     */
    private fun handleCoreFeatureFlags(
        state: CoreStateData,
        action: CoreActions.CoreFeatureFlags,
    ): StateMachineResult<CoreStateData> {
        OnoSDK.let {
            it.featureFlags = action.featureFlags
            // The return inside let exits handleCoreFeatureFlags directly; any other strategy ends
            // the cycle by scheduling nothing.
            return when (val data = it.sdkConfig.featureUpdateStrategy) {
                is OnoFeatureUpdateStrategy.SdkUpdatedFeatures -> StateMachineResult(
                    state,
                    listOf(
                        ScheduleDispatch(
                            scheduleTimeout = data.fetchIntervalMillis(),
                            scheduledAction = CoreActions.FetchFeatureFlags(),
                        ),
                    ),
                )
                else -> StateMachineResult(state)
            }
        }
    }

    /**
     * Nulls both credentials, which turns hasAuthentication false, then queues GetServiceStatus to
     * report the new status.
     */
    private fun nativeServiceAuthenticationCleared(
        state: CoreStateData,
    ): StateMachineResult<CoreStateData> {
        return StateMachineResult(
            state.copy(
                authenticationToken = null,
                integrationAuthentication = null,
            ),
            listOf(CoreActions.GetServiceStatus()),
        )
    }

    /**
     * The only place credentials are written into state. Status, device-to-business association
     * and, for SdkUpdatedFeatures, the first feature-flag fetch are queued in that order; that
     * first fetch starts the cycle kept alive by handleCoreFeatureFlags.
     */
    private fun nativeServiceAuthenticationUpdated(
        state: CoreStateData,
        action: CoreActions.ServiceAuthenticated,
    ): StateMachineResult<CoreStateData> {
        val updatedState =
            state.copy(
                authenticationToken = action.authenticationToken,
                integrationAuthentication = action.integrationAuthentication,
            )

        return when (OnoSDK.sdkConfig.featureUpdateStrategy) {
            is OnoFeatureUpdateStrategy.SdkUpdatedFeatures -> StateMachineResult(
                updatedState,
                listOf(
                    CoreActions.GetServiceStatus(),
                    CoreActions.AssociateThisDeviceWithBusiness(),
                    CoreActions.FetchFeatureFlags(),
                ),
            )

            else -> StateMachineResult(
                updatedState,
                listOf(
                    CoreActions.GetServiceStatus(),
                    CoreActions.AssociateThisDeviceWithBusiness(),
                ),
            )
        }
    }

    private fun getServiceStatus(
        state: CoreStateData,
        action: CoreActions.GetServiceStatus,
    ): StateMachineResult<CoreStateData> {
        // Readiness depends only on holding a token or integration authentication, not on baseUrl.
        return if (state.hasAuthentication) {
            StateMachineResult(state, listOf(CoreCommands.ServiceReady()))
        } else {
            StateMachineResult(state, listOf(CoreCommands.ServiceNotReady()))
        }
    }

    private fun linkTerminalAndHardware(
        state: CoreStateData,
        action: TerminalConnected,
    ): StateMachineResult<CoreStateData> {
        // The device identifier is read from Logger's global metadata; if that key is absent,
        // toString() on null yields the text "null".
        return StateMachineResult(
            state,
            listOf(
                CoreCommands.AssociateTerminalWithThisDevice(
                    terminal = action.terminal,
                    deviceIdentifier = Logger.globalMetadata[Logger.KEY_DEVICE_IDENTIFIER].toString(),
                ),
            ),
        )
    }

    private fun associateThisDeviceWithBusiness(
        state: CoreStateData,
    ): StateMachineResult<CoreStateData> {
        // The whole Logger global metadata, each value turned into a string, becomes the payload
        // of AssociateThisDeviceWithBusiness.
        return StateMachineResult(
            state,
            listOf(CoreCommands.AssociateThisDeviceWithBusiness(Logger.globalMetadata.mapValues { it.value.toString() })),
        )
    }

    private fun clearAuthentication(
        state: CoreStateData,
    ): StateMachineResult<CoreStateData> {
        // Only emits ClearAuthentication; state keeps its credentials until a
        // ServiceNotAuthenticated action clears them.
        return StateMachineResult(state, listOf(CoreCommands.ClearAuthentication()))
    }

    private fun setCoreAuthentication(
        state: CoreStateData,
        action: CoreActions.SetAuthentication,
    ): StateMachineResult<CoreStateData> {
        // Equal token and integration authentication skip re-sending; otherwise state is still not
        // updated here, so stored credentials change only when ServiceAuthenticated arrives.
        return if (state.authenticationToken == action.token && state.integrationAuthentication == action.integrationAuthentication) {
            StateMachineResult(state)
            // do nothing, authentication is the same
        } else {
            StateMachineResult(
                state,
                listOf(
                    CoreCommands.UpdateAuthentication(
                        authenticationToken = action.token,
                        integrationAuthentication = action.integrationAuthentication,
                    ),
                    CoreActions.GetServiceStatus(),
                ),
            )
        }
    }

    /**
     * Starts with no base URL, no credentials and no terminal configs, so GetServiceStatus reports
     * ServiceNotReady until ServiceAuthenticated arrives; the retry max of 3 matches the data
     * class default.
     */
    override val initialState =
        CoreStateData(
            baseUrl = null,
            authenticationToken = null,
            onoAuthTokenFetchAttempts = 0,
            maxAttemptsToFetchOnoAuthToken = 3,
            integrationAuthentication = null,
            terminalConfigs = emptyMap(),
            unhandledApiTriesBeforeBaseUrlConfig = 0,
        )
}
