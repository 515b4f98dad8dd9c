/*
 * Talks to the core backend on behalf of the SDK and reports every outcome as an Action through
 * the dispatch function. Calls are only possible after baseURLUpdated has built the Retrofit
 * interface. Until then, most requests dispatch a "null interface" action instead of running, and
 * trackEvent does nothing. The factory's interceptor is the shared state: it carries the auth
 * token, integration authentication, merchant id and correlation id that every later request uses.
 * Merchant auth tokens are cached in secure shared preferences, so a cached token is dispatched
 * without a network call.
 */
package com.melvavik.ono.android.modules.core.service

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.melvavik.ono.android.api.ApiBodyBuilder
import com.melvavik.ono.android.api.BaseApiFactory
import com.melvavik.ono.android.api.CoreApiInterface
import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.android.api.responses.ApiResponseDTO
import com.melvavik.ono.android.modules.preferences.SecureSharedPreferences
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.api.bodies.TrackingEventBody
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.core.CoreActions
import com.melvavik.ono.common.modules.core.models.DebuggingInfo
import com.melvavik.ono.common.modules.core.models.IntegrationAuthentication
import com.melvavik.ono.common.modules.core.service.CoreApiServiceProtocol
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.segment.ISegmentService
import com.melvavik.ono.common.modules.transaction.models.Http
import com.melvavik.ono.common.modules.transaction.models.Unclassified
import com.melvavik.ono.common.modules.persist.PersistenceActions
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.store.Action
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CoreApiService(private val applicationContext: Context?, dispatch: (Action) -> Unit) : CoreApiServiceProtocol(dispatch), ISegmentService {

    /**
     * Log prefix passed to every Logger call and to the API factory.
     */
    val TAG = "OnoSDK> CoreApiService>"

    /**
     * The factory's interceptor is mutable and shared by every request built from this factory, so
     * changing a field on it affects all later calls.
     */
    private val apiFactory = BaseApiFactory(CoreApiInterface::class.java, TAG)
    /**
     * Used only to turn DebuggingInfo maps into JSON trees for the transaction endpoints.
     */
    private val gsonBuilder: Gson = ApiBodyBuilder.gson(false)

    /**
     * Stays null until baseURLUpdated runs, and withApiInterface checks for that.
     */
    private var apiInterface: CoreApiInterface? = null
    /**
     * Null when no Context was given, so every cache helper then logs and does nothing.
     */
    private var sharedPreferences: SharedPreferences?
    private var CACHE_KEY_PREFIX = "ono:"

    /**
     * SecureSharedPreferences.migrate receives the default preferences before the secure instance
     * is taken, so the cache reads the store prepared by that step.
     */
    init {
        sharedPreferences = applicationContext?.let {
            val sp = PreferenceManager.getDefaultSharedPreferences(it)
            SecureSharedPreferences.migrate(it, sp)

            return@let SecureSharedPreferences.shared(it)
        }
    }

    /////////////
    // Updates //
    /////////////

    override fun baseURLUpdated(baseUrl: String) {
        // Replaces the interface, so requests made after this use the new base URL while the
        // interceptor state is kept.
        apiInterface = apiFactory.createApi(baseUrl)
    }

    override fun updateClientTransactionId(clientTransactionId: String?) {
        // Sent with later requests through the interceptor; null clears it.
        apiFactory.interceptor.xCorrelationID = clientTransactionId
    }

    /**
     * Stores the credentials for every later request, then announces the authenticated state.
     */
    override fun authenticationUpdated(
        authenticationToken: SensitiveString?,
        integrationAuthentication: IntegrationAuthentication?
    ) {
        apiFactory.interceptor.coreAuthenticationToken = authenticationToken
        apiFactory.interceptor.coreIntegrationAuthentication = integrationAuthentication
        dispatch(CoreActions.ServiceAuthenticated(authenticationToken, integrationAuthentication))
    }

    /**
     * Clears both credentials, so the transaction helpers then choose the integration endpoints.
     */
    override fun clearAuthentication() {
        apiFactory.interceptor.coreAuthenticationToken = null
        apiFactory.interceptor.coreIntegrationAuthentication = null
        dispatch(CoreActions.ServiceNotAuthenticated())
    }

    //////////
    // Auth //
    //////////

    private fun fetchCacheForKey(key: String): String? {
        // Checks the Context as well as the preferences, so a missing Context is logged with its
        // own message.
        if (applicationContext == null) {
            Logger.e(TAG, "fetchCacheForKey failed because the Application Context was NULL")
        } else {
            // Keys are namespaced, e.g. merchant "m42" is read from "ono:m42"; a missing key
            // returns null, which callers treat as a cache miss.
            val prefs = this.sharedPreferences

            when (prefs) {
                null -> Logger.e(TAG, "Unable to get the shared preferences")
                else -> return prefs.getString(CACHE_KEY_PREFIX + key, null)
            }
        }

        return null
    }

    /**
     * Saving is asynchronous because apply() is used, so a read straight after this may run before
     * the write reaches disk, though the in-memory value is already updated.
     */
    fun saveCacheForKey(key: String, value: String) {
        if (applicationContext == null) {
            Logger.e(TAG, "saveCacheForKey failed because the Application Context was NULL")
        } else {
            val prefs = this.sharedPreferences

            when (prefs) {
                null -> {
                    Logger.e(TAG, "saveCacheForKey failed because shared preferences was NULL")
                }
                else -> {
                    // The before and after counts are only logged; with apply() the after count
                    // already reflects the in-memory change.
                    Logger.d(TAG, "Preferences count BEFORE saveCacheForKey was ${prefs.all?.size}")

                    val edit = this.sharedPreferences?.edit()
                    edit?.putString(CACHE_KEY_PREFIX + key, value)?.apply()

                    Logger.d(TAG, "Preferences count AFTER saveCacheForKey was ${this.sharedPreferences?.all?.size}")
                }
            }
        }
    }

    /**
     * Removes the "ono:"-prefixed entry for the key; removing an absent key leaves the count
     * unchanged.
     */
    private fun clearCacheForKey(key: String) {
        if (applicationContext == null) {
            Logger.e(TAG, "clearCacheForKey failed because the Application Context was NULL")
        } else {
            val prefs = this.sharedPreferences

            when (prefs) {
                null -> {
                    Logger.e(TAG, "clearCacheForKey failed because shared preferences was NULL")
                }
                else -> {
                    Logger.d(TAG, "Preferences count BEFORE clearCacheForKey was ${prefs.all?.size}")

                    val edit = this.sharedPreferences?.edit()
                    edit?.remove(CACHE_KEY_PREFIX + key)?.apply()

                    Logger.d(TAG, "Preferences count AFTER clearCacheForKey was ${this.sharedPreferences?.all?.size}")
                }
            }
        }
    }

    /**
     * Falls back to the merchant id from the interceptor, which fetchOnoAuthenticationToken sets.
     * After clearing, it dispatches a new fetch, which then misses the cache and asks core for a
     * fresh token.
     */
    override fun clearCachedTransactionToken(onoMerchantId: String?) {
        val key = onoMerchantId ?: apiFactory.interceptor.onoMerchantId

        // With no explicit id and no earlier fetch, there is nothing to clear, so only an error is
        // logged.
        if(key == null) {
            Logger.e(TAG, "Unable to clear the cached ono authentication token because we couldn't retrieve the current onoMerchantId")
        } else {
            clearCacheForKey(key)
            dispatch(CoreActions.FetchOnoAuthenticationToken(key))
        }
    }

    /**
     * Null credentials keep the interceptor's current ones. For example, a null user token with an
     * existing token "A" leaves "A" in place, while a new integration value still replaces the old
     * one.
     */
    override fun fetchOnoAuthenticationToken(onoMerchantId: String, coreUserAuthenticationToken: SensitiveString?, coreIntegrationAuthentication: IntegrationAuthentication?) {
        // Before we fetch the token, update the currently active onoMerchantId and authentication tokens

        apiFactory.interceptor.onoMerchantId = onoMerchantId
        // Set before the cache lookup so a network fetch carries the right headers.
        apiFactory.interceptor.coreAuthenticationToken = coreUserAuthenticationToken ?: apiFactory.interceptor.coreAuthenticationToken
        apiFactory.interceptor.coreIntegrationAuthentication = coreIntegrationAuthentication ?: apiFactory.interceptor.coreIntegrationAuthentication

        // Check to see if the device has a stored token
        val storedToken = fetchCacheForKey(onoMerchantId)

        // A cached token short-circuits the network. A miss requests one using only the
        // interceptor headers, since the body map is empty.
        if(storedToken == null) {
            // Else request a token from core with the provided onoMerchantId
            withApiInterface(CoreActions.RetryFetchOnoAuthToken(onoMerchantId, Unclassified.NullApiInterface(apiFactory.clazz.simpleName))) { api ->
                val call = api.fetchOnoAuthenticationToken(emptyMap())

                // The success branch gets the HTTP code and the parsed body, and the error branch
                // gets an ApiError. Each failure path dispatches RetryFetchOnoAuthToken with the
                // merchant id so the store can try again.
                call(call, { code, body ->
                    val authToken = body.data?.token

                    // A successful response without data.token counts as a failure carrying the
                    // response code, and nothing is cached.
                    if(authToken == null) {
                        dispatch(CoreActions.RetryFetchOnoAuthToken(onoMerchantId, Http.NullOnoAuthenticationToken(code)))
                    } else {
                        // save the token in the cache before forwarding it through to the merchant
                        saveCacheForKey(onoMerchantId, authToken)
                        // The token is cached before it is dispatched, so a repeat request for the
                        // same merchant finds it.
                        dispatch(OnoActions.FetchedMerchantSecret(SensitiveString(authToken)))
                    }
                }, { error ->
                    dispatch(CoreActions.RetryFetchOnoAuthToken(onoMerchantId, getErrorDetails(error)))
                })
            }
        } else {
            // A cached token is trusted as is; clearCachedTransactionToken is the path that forces
            // a refetch.
            Logger.d(TAG, "Token found from the cache")
            dispatch(OnoActions.FetchedMerchantSecret(SensitiveString(storedToken)))
        }
    }

    //////////////////////
    // Transactions //
    //////////////////////

    override fun transactionApproved(
        clientTransactionId: String,
        debuggingInfo: DebuggingInfo
    ) {
        // Uses a raw enqueue instead of the call helper, so errors are only logged and no failure
        // action is dispatched.
        withApiInterface { apiInterface ->
            transactionApprovedApiCall(apiInterface, clientTransactionId, debuggingInfo)
                .enqueue(object : Callback<ApiResponseDTO> {
                    // On a network failure the timing data is kept, because ClearAllActivityTiming
                    // is only sent from onResponse.
                    override fun onFailure(call: Call<ApiResponseDTO>, t: Throwable) {
                        Logger.e(TAG, "Unable to tell core that the client saw the transaction as approved: ${t.localizedMessage}")
                    }

                    // Any HTTP response, including an error code, reaches this method.
                    override fun onResponse(call: Call<ApiResponseDTO>, response: Response<ApiResponseDTO>) {
                        Logger.d(TAG, "Success: ${response.isSuccessful}, code: ${response.code()}")

                        // For example, a 500 response skips PostedToCoreSuccessfully but still
                        // clears the activity timing below.
                        if (response.isSuccessful) {
                            dispatch(PersistenceActions.PostedToCoreSuccessfully(clientTransactionId))
                        }

                        // Dispatched even for non-success codes, once core answered at all.
                        dispatch(ActivityTimelineActions.ClearAllActivityTiming("All data successfully was sent to core"))
                    }
                })
        }
    }

    /**
     * Background variant: the debug info arrives as a JSON string, and no timing data is cleared
     * here.
     */
    override fun backgroundTransactionApproved(clientTransactionId: String, debuggingInfo: String) {
        // The string is parsed inside the helper; a parse exception is not caught here and reaches
        // the caller of this method.
        withApiInterface { apiInterface ->
            transactionApprovedApiCall(apiInterface, clientTransactionId, debuggingInfo)
                .enqueue(object : Callback<ApiResponseDTO> {
                    // Only logs; the transaction is not marked as posted.
                    override fun onFailure(call: Call<ApiResponseDTO>, t: Throwable) {
                        Logger.e(TAG, "Unable to tell core that the client saw the unresolved transaction as approved: ${t.localizedMessage}")
                    }

                    // Only a 2xx response marks the transaction as posted.
                    override fun onResponse(call: Call<ApiResponseDTO>, response: Response<ApiResponseDTO>) {
                        Logger.d(TAG, "Success: ${response.isSuccessful}, code: ${response.code()}")

                        // For example, a 404 response leaves the transaction unmarked, with no
                        // other action dispatched.
                        if (response.isSuccessful) {
                            dispatch(PersistenceActions.PostedToCoreSuccessfully(clientTransactionId))
                        }
                    }
                })
        }
    }

    /**
     * Same flow as backgroundTransactionApproved, but it posts to the failure endpoints.
     */
    override fun backgroundTransactionFailed(clientTransactionId: String, debuggingInfo: String) {
        // Only the HTTP call differs from the approved background path.
        withApiInterface { apiInterface ->
            transactionFailedApiCall(apiInterface, clientTransactionId, debuggingInfo)
                .enqueue(object : Callback<ApiResponseDTO> {
                    // Only logs; the transaction is not marked as posted.
                    override fun onFailure(call: Call<ApiResponseDTO>, t: Throwable) {
                        Logger.e(TAG, "Unable to tell core that the client saw the unresolved transaction as failed: ${t.localizedMessage}")
                    }

                    // Only a 2xx response marks the transaction as posted.
                    override fun onResponse(call: Call<ApiResponseDTO>, response: Response<ApiResponseDTO>) {
                        Logger.d(TAG, "Success: ${response.isSuccessful}, code: ${response.code()}")

                        // Marks the transaction as posted, as the approved paths do.
                        if (response.isSuccessful) {
                            dispatch(PersistenceActions.PostedToCoreSuccessfully(clientTransactionId))
                        }
                    }
                })
        }
    }

    /**
     * Unlike transactionApproved, a successful post removes the transaction's debug data rather
     * than marking it as posted.
     */
    override fun transactionFailed(clientTransactionId: String, debuggingInfo: DebuggingInfo) {
        // A null interface dispatches the default NullApiInterface action.
        withApiInterface { apiInterface ->
            transactionFailedApiCall(apiInterface, clientTransactionId, debuggingInfo)
                .enqueue(object : Callback<ApiResponseDTO> {
                    // Only logs; the timing and debug data stay in place.
                    override fun onFailure(call: Call<ApiResponseDTO>, t: Throwable) {
                        Logger.e(TAG, "Unable to tell core that the client saw the transaction as failed: ${t.localizedMessage}")
                    }

                    // Any HTTP response reaches this method, whether or not it succeeded.
                    override fun onResponse(call: Call<ApiResponseDTO>, response: Response<ApiResponseDTO>) {
                        Logger.d(TAG, "Success: ${response.isSuccessful}, code: ${response.code()}")

                        // Debug data is removed only when core accepted it, so a failed post keeps
                        // it.
                        if (response.isSuccessful) {
                            dispatch(ActivityTimelineActions.RemoveTransactionDebugData(clientTransactionId))
                        }

                        // Dispatched for every response, as in transactionApproved.
                        dispatch(ActivityTimelineActions.ClearAllActivityTiming("All data successfully was sent to core"))
                    }
                })
        }
    }

    /////////////
    // Linking //
    /////////////

    override fun linkThisDeviceWithBusiness(deviceMap: Map<String, String>) {
        // The map is sent as given, and the response body is ignored; only success or failure is
        // reported.
        withApiInterface { apiInterface ->
            val call = apiInterface.linkThisDeviceWithBusiness(deviceMap)

            // The error becomes an Http detail through getErrorDetails.
            call(call, { _, body ->
                dispatch(CoreActions.DeviceAndBusinessAssociatedSuccessfully())
            }, { error ->
                dispatch(CoreActions.DeviceAndBusinessAssociationFailed(getErrorDetails(error)))
            })
        }
    }

    /**
     * Same pattern as business linking, with the terminal map and terminal actions.
     */
    override fun linkThisDeviceWithTerminal(deviceTerminalMap: Map<String, String>) {
        // A null interface dispatches the default NullApiInterface action.
        withApiInterface { apiInterface ->
            val call = apiInterface.linkThisDeviceWithTerminal(deviceTerminalMap)

            // The body is ignored, so any successful response reports association.
            call(call, { _, body ->
                dispatch(CoreActions.TerminalAndBusinessAssociatedSuccessfully())
            }, { error ->
                dispatch(CoreActions.TerminalAndDeviceAssociationFailed(getErrorDetails(error)))
            })
        }
    }

    /////////////////
    // RKI Updates //
    /////////////////

    override fun rkiSuccessful(serialNumber: String) {
        // The serial number is sent as the single body field "serialNumber".
        withApiInterface { apiInterface ->
            val call = apiInterface.rkiSuccess(mapOf("serialNumber" to serialNumber))

            // Both outcomes dispatch RkiSuccessReported: the error field is null on success and
            // holds the Http detail on failure.
            call(call, { _, body ->
                dispatch(CoreActions.RkiSuccessReported(serialNumber, null))
            }, { error ->
                dispatch(CoreActions.RkiSuccessReported(serialNumber, getErrorDetails(error)))
            })
        }
    }

    //////////////
    // Features //
    //////////////

    override fun fetchUserFeatures() {
        // Feature flags are taken from the user's session.
        withApiInterface { api ->
            val call = api.fetchUserSession()

            // A successful call can still carry no data, which means no session rather than an
            // error.
            call(call, { _, body ->
                val data = body.data

                // A null data field dispatches NoSessionFound; otherwise the session's features
                // are dispatched.
                when(data) {
                    null -> {
                        // No session was found for the user
                        dispatch(CoreActions.NoSessionFound())
                    }
                    else -> {
                        // The user has a valid session
                        // so we should update the currently supported features
                        dispatch(CoreActions.CoreFeatureFlags(data.features))
                    }
                }
            }, { error ->
                dispatch(CoreActions.FetchUserSessionFailed(getErrorDetails(error)))
            })
        }
    }

    /////////
    // API //
    /////////

    fun withApiInterface(nullInterfaceAction: Action = CoreActions.NullApiInterface(CoreApiService::class), functionOfInterface: (api: CoreApiInterface) -> Unit) {
        // Read once into a local, so the null check and the call use the same instance even if
        // baseURLUpdated runs meanwhile.
        val api = apiInterface

        when (api) {
            // The caller picks which action reports a missing interface, so a retry can be
            // triggered instead of the generic NullApiInterface.
            null -> dispatch(nullInterfaceAction)
            else -> functionOfInterface(api)
        }
    }

    /**
     * Same check as withApiInterface, but the caller's exception is thrown instead of dispatching
     * an action.
     */
    fun withApiInterfaceOrThrow(nullInterfaceException: Exception, functionOfInterface: (api: CoreApiInterface) -> Unit) {
        // Read once into a local, as in withApiInterface.
        val api = apiInterface

        when (api) {
            null -> throw nullInterfaceException
            else -> functionOfInterface(api)
        }
    }

    // Errors
    internal fun getErrorDetails(apiError: ApiError): Http = when (apiError) {
        is ApiError.Connection -> {
            // Each specific ApiError subtype maps to its Http counterpart, keeping the code and
            // message.
            Http.NoConnection(apiError.code, apiError.message)
        }
        is ApiError.Timeout -> {
            // A timeout keeps its code and message in Http.ConnectionTimeout.
            Http.ConnectionTimeout(apiError.code, apiError.message)
        }
        is ApiError.IOError -> {
            // An I/O error keeps its code and message in Http.IOError.
            Http.IOError(apiError.code, apiError.message)
        }
        else -> {
            // Every other ApiError subtype falls into this generic network error.
            Http.otherNetworkError(apiError.code, apiError.message)
        }
    }

    // Transaction helpers
    private fun transactionApprovedApiCall(api: CoreApiInterface, transactionId: String, debugInfo: DebuggingInfo): Call<ApiResponseDTO> {
        // The mapped debug data becomes the JSON body.
        val jsonBody = gsonBuilder.toJsonTree(debugInfo.getMappedDebugData())

        // The endpoint depends on the credentials held: with no user token the integration
        // endpoint is used, and with a token the client endpoint is used.
        return if (apiFactory.interceptor.coreAuthenticationToken == null) {
            api.postTransactionApprovedIntegrationApi(transactionId, transactionId, jsonBody)
        } else {
            api.postTransactionApprovedClientApi(transactionId, transactionId, jsonBody)
        }
    }

    /**
     * Overload for background posts: the debug info arrives as a JSON string.
     */
    private fun transactionApprovedApiCall(api: CoreApiInterface, transactionId: String, debugInfo: String): Call<ApiResponseDTO> {
        // Gson's JsonParser throws on malformed text, and nothing here catches it.
        val jsonBody = JsonParser().parse(debugInfo)

        // Chooses the endpoint by the same token rule as the DebuggingInfo overload.
        return if (apiFactory.interceptor.coreAuthenticationToken == null) {
            api.postTransactionApprovedIntegrationApi(transactionId, transactionId, jsonBody)
        } else {
            api.postTransactionApprovedClientApi(transactionId, transactionId, jsonBody)
        }
    }

    /**
     * Failure counterpart of transactionApprovedApiCall, with the same endpoint choice.
     */
    private fun transactionFailedApiCall(api: CoreApiInterface, transactionId: String, debugInfo: DebuggingInfo): Call<ApiResponseDTO> {
        // The mapped debug data becomes the JSON body.
        val jsonBody = gsonBuilder.toJsonTree(debugInfo.getMappedDebugData())

        // No user token selects the integration endpoint; a token selects the client endpoint.
        return if (apiFactory.interceptor.coreAuthenticationToken == null) {
            api.postTransactionFailureIntegrationApi(transactionId, transactionId, jsonBody)
        } else {
            api.postTransactionFailureClientApi(transactionId, transactionId, jsonBody)
        }
    }

    /**
     * String overload of the failure call; malformed JSON throws as in the approved overload.
     */
    private fun transactionFailedApiCall(api: CoreApiInterface, transactionId: String, debugInfo: String): Call<ApiResponseDTO> {
        // The string is parsed as JSON, and a parse error is not caught.
        val jsonBody = JsonParser().parse(debugInfo)

        // Chooses the endpoint by the same token rule as the other helpers.
        return if (apiFactory.interceptor.coreAuthenticationToken == null) {
            api.postTransactionFailureIntegrationApi(transactionId, transactionId, jsonBody)
        } else {
            api.postTransactionFailureClientApi(transactionId, transactionId, jsonBody)
        }
    }

    /**
     * Analytics events are sent as a fire-and-forget request. With no interface the safe calls
     * skip the request, so nothing is dispatched or logged.
     */
    override fun trackEvent(eventName: String, data: Map<String, String>) {
        // The request is only enqueued when an interface exists.
        apiInterface?.submitAnalyticsEvent(TrackingEventBody(eventName, data))?.enqueue(object : Callback<ApiResponseDTO> {
            // A failure is only logged with the event name.
            override fun onFailure(call: Call<ApiResponseDTO>, t: Throwable) {
                Logger.e(TAG, "Failure tracking event ${eventName}")
            }

            // The response is ignored, whatever its status.
            override fun onResponse(call: Call<ApiResponseDTO>, response: Response<ApiResponseDTO>) {}
        })
    }
}
