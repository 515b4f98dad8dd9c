/*
 * Drives sign-in for the payment UI. The email and mobile flows fetch an app secret, send the
 * credentials with it, and pass the result to handleAuthResult, which authenticates the card SDK
 * when both an API token and a merchant id come back. Every flow reports through the single
 * authenticated LiveData as LOADING, SUCCESS or ERROR states. These are posted with postValue so
 * they can come from IO threads. isAuthenticated reports the stored sign-in state to the UI, while
 * validateAuthentication re-runs SDK authentication without posting anything when a session
 * already exists.
 */
package com.melvavik.payment_ui_sdk.presentation.auth

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.common.BaseViewModel
import com.melvavik.payment_ui_sdk.screens.error.data.ApiErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import com.melvavik.shared.data.api.auth.Auth
import com.melvavik.shared.data.api.auth.EmailAuthRequest
import com.melvavik.shared.data.api.auth.MobileAuthRequest
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.StatusResult
import com.melvavik.shared.domain.auth.AuthWithEmailUseCase
import com.melvavik.shared.domain.auth.AuthWithMobileUseCase
import com.melvavik.shared.domain.auth.IsAuthenticatedUseCase
import com.melvavik.shared.domain.core.AuthenticateOnoSDKUseCase
import com.melvavik.shared.domain.core.GetAppSecretUseCase
import com.melvavik.shared.domain.core.LogoutUseCase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AuthenticationViewModel(
    internal val getAppSecretUseCase: GetAppSecretUseCase,
    internal val authWithEmailUseCase: AuthWithEmailUseCase,
    internal val authWithMobileUseCase: AuthWithMobileUseCase,
    private val isAuthenticatedUseCase: IsAuthenticatedUseCase,
    internal val authenticateOnoSDKUseCase: AuthenticateOnoSDKUseCase,
    private val logoutUseCase: LogoutUseCase
) : BaseViewModel(), LifecycleObserver {

    /**
     * Every flow shares this stream, and a later post replaces an earlier one. Because postValue
     * hands values to the main thread, a LOADING followed quickly by a result may reach observers
     * only as the result.
     */
    internal val authenticated = MutableLiveData<ViewState<Boolean>>()

    /**
     * Called from inside the IO context of the sign-in methods. The success path launches its own
     * coroutine in viewModelScope, so the caller returns before SDK authentication finishes, and
     * exceptions thrown there are not caught by the caller's try. When data is present but the
     * token is blank, neither branch posts a state.
     */
    internal fun handleAuthResult(authResult: DataResult<Auth?>) {
        if (authResult.data != null) {
            viewModelScope.launch {
                val apiToken = authResult.data?.apiToken
                val onoMerchantId = authResult.data?.onoMerchantId

                // The card SDK is only authenticated when both a token and a merchant are present
                if (!apiToken.isNullOrBlank() && !onoMerchantId.isNullOrBlank()) {
                    // SDK authentication runs on IO, and SUCCESS is posted only after it returns.
                    withContext(Dispatchers.IO) {
                        authenticateOnoSDKUseCase.executeNow(Unit)

                        authenticated.postValue(ViewState(ViewState.Status.SUCCESS, true))
                    }
                } else if (!apiToken.isNullOrBlank()) {
                    // A token without a merchant id means sign-in worked but the card SDK cannot
                    // be set up, so this is reported as an error with a fixed message.
                    authenticated.postValue(
                        ViewState(
                            ViewState.Status.ERROR,
                            null,
                            ErrorBinding().apply {
                                type = ErrorType.ApiError(ApiErrorType.API_ERROR)
                                error =
                                    "No card machine assigned to business, please contact Kestrelpay support."
                            }
                        )
                    )
                }
            }
        } else {
            authenticated.postValue(
                ViewState(
                    ViewState.Status.ERROR,
                    null,
                    ErrorBinding().apply {
                        type = ErrorType.ApiError(ApiErrorType.API_ERROR)
                        // Null data is taken to carry an ApiError status. Any other status makes
                        // this cast throw, which the calling sign-in method's catch turns into an
                        // ERROR state carrying the cast failure's message.
                        error = (authResult.result as StatusResult.ApiError).error
                    }
                )
            )
        }
    }


    /**
     * Posts LOADING, then either leaves the outcome to handleAuthResult or posts ERROR with the
     * exception's message. Since e.message may be null, the binding's error text can be null.
     */
    fun authenticateWithEmail(
        email: String,
        password: String
    ) {
        viewModelScope.launch {
            authenticated.postValue(ViewState(ViewState.Status.LOADING))

            try {
                withContext(Dispatchers.IO) {
                    // With no app secret the request is skipped, and an error state is posted
                    // through the catch below.
                    getAppSecretUseCase.executeNow(Unit).data?.let {
                        val result = authWithEmailUseCase.executeNow(
                            EmailAuthRequest(
                                email,
                                password,
                                secret = it
                            )
                        )
                            handleAuthResult(result)
                    } ?: throw IllegalStateException("App secret is not available")
                }
            } catch (e: Exception) {
                // Reached for a missing secret, for exceptions from the auth use case, and for
                // failures thrown synchronously inside handleAuthResult.
                authenticated.postValue(
                    ViewState(
                        ViewState.Status.ERROR,
                        null,
                        ErrorBinding().apply {
                            type = ErrorType.ApiError(ApiErrorType.API_ERROR)
                            error = e.message
                        }
                    )
                )
            }
        }
    }

    /**
     * Follows the same sequence as authenticateWithEmail; the only difference is that it sends a
     * MobileAuthRequest built from the number and password.
     */
    fun authenticateWithMobileNumber(
        mobileNumber: String,
        password: String,
    ) {
        viewModelScope.launch {
            authenticated.postValue(ViewState(ViewState.Status.LOADING))

            try {
                withContext(Dispatchers.IO) {
                    getAppSecretUseCase.executeNow(Unit).data?.let {
                        val result =
                         authWithMobileUseCase.executeNow(
                            MobileAuthRequest(
                                mobileNumber,
                                password,
                                secret = it
                            )
                        )
                        handleAuthResult(result)
                    } ?: throw IllegalStateException("App secret is not available")
                }
            } catch (e: Exception) {
                authenticated.postValue(
                    ViewState(
                        ViewState.Status.ERROR,
                        null,
                        ErrorBinding().apply {
                            type = ErrorType.ApiError(ApiErrorType.API_ERROR)
                            error = e.message
                        }
                    )
                )
            }
        }
    }

    /**
     * Exposes the same stream read-only, so observers cannot post to it.
     */
    fun authenticated(): LiveData<ViewState<Boolean>> = authenticated

    /**
     * Posts LOADING, then SUCCESS whose payload is the stored flag as returned, which may be null.
     * This method never produces an ERROR state, and the use case call is not moved off the
     * scope's dispatcher.
     */
    fun isAuthenticated() {
        viewModelScope.launch {
            authenticated.postValue(ViewState(ViewState.Status.LOADING))
            val isAuthenticatedInfo = isAuthenticatedUseCase.executeNow(Unit).data
            authenticated.postValue(
                ViewState(
                    ViewState.Status.SUCCESS,
                    isAuthenticatedInfo
                )
            )
        }
    }

    /**
     * Re-authenticates the card SDK only when the use case reports true, so both false and null
     * skip it.
     */
    fun validateAuthentication() {
        viewModelScope.launch {
            val authInfo = isAuthenticatedUseCase.executeNow(Unit).data
            if (authInfo == true) {
                authenticateOnoSDKUseCase.executeNow(Unit)
            }
        }
    }
}
