/*
 * Drives a refund screen. refundTransaction builds refund parameters from the SDK's transaction id
 * and the entered credentials, stores or clears the email, runs the refund use case on the IO
 * dispatcher and publishes LOADING, then SUCCESS or ERROR, through refunded. getSavedRefundEmail
 * reads the stored email and publishes it through savedRefundEmail. Both LiveData are written only
 * with postValue, so updates made on background threads reach observers on the main thread.
 */
package com.melvavik.payment_ui_sdk.presentation.refund

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.common.BaseViewModel
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.RefundErrorType
import com.melvavik.shared.data.api.refund.RefundAuthRequest
import com.melvavik.shared.data.api.refund.RefundInfo
import com.melvavik.shared.data.params.RefundParams
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.StatusResult
import com.melvavik.shared.data.result.failed
import com.melvavik.shared.data.result.succeeded
import com.melvavik.shared.domain.refund.GetRefundEmailUseCase
import com.melvavik.shared.domain.refund.RefundTransactionUseCase
import com.melvavik.shared.domain.refund.SaveRefundEmailUseCase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RefundViewModel(
    private val refundTransactionUseCase: RefundTransactionUseCase,
    private val saveRefundEmailUseCase: SaveRefundEmailUseCase,
    private val getRefundEmailUseCase: GetRefundEmailUseCase
) : BaseViewModel(), LifecycleObserver {

    /**
     * Backing state for refunded(); holds the latest refund outcome plus any RefundInfo.
     */
    private val refunded = MutableLiveData<ViewState<RefundInfo>>()
    private val savedRefundEmail = MutableLiveData<ViewState<String>>()

    /**
     * Turns a finished use-case result into a view state; when the result is neither succeeded nor
     * failed it posts LOADING and keeps the previously posted data.
     */
    private fun handleRefundResult(refundResult: DataResult<RefundInfo>) {
        when {
            refundResult.succeeded -> {
                refunded.postValue(ViewState(ViewState.Status.SUCCESS, refundResult.data))
            }
            refundResult.failed -> {
                val errorMsgObj = ErrorBinding().apply {
                    type =
                        mapRefundError((refundResult.result as StatusResult.ApiError).error)
                    error = (refundResult.result as StatusResult.ApiError).error
                }

                refunded.postValue(ViewState(ViewState.Status.ERROR, error = errorMsgObj))
            }
            else -> refunded.postValue(ViewState(ViewState.Status.LOADING, refunded.value?.data))
        }
    }

    /**
     * Each branch, including else, yields RefundError(FAILED), so the message text does not change
     * the resulting type.
     */
    private fun mapRefundError(error: String?): ErrorType {
        return when (error) {
            "Invalid email address or password, could not perform refund" -> ErrorType.RefundError(
                RefundErrorType.FAILED
            )
            "This transaction has already been refunded" -> ErrorType.RefundError(
                RefundErrorType.FAILED
            )
            else -> ErrorType.RefundError(RefundErrorType.FAILED)
        }
    }

    private fun saveRefundEmail(email: String) {
        // Starts its own coroutine, so the caller does not wait for the save to finish.
        viewModelScope.launch {
            saveRefundEmailUseCase.executeNow(email)
        }
    }

    fun getSavedRefundEmail() {
        viewModelScope.launch {
            // Posts SUCCESS even when the stored data is null.
            savedRefundEmail.postValue(ViewState(ViewState.Status.SUCCESS, getRefundEmailUseCase.executeNow(Unit).data))
        }
    }

    fun hasSupportedReceiptTypes(): Boolean {
        YocoSDK.refundParams
        return false
    }

    fun refundTransaction(email: String, password: String, shouldRemember: Boolean) {
        viewModelScope.launch {
            refunded.postValue(ViewState(ViewState.Status.LOADING, null))

            try {
                withContext(Dispatchers.IO) {

                    // A null transaction id leaves params null and leads to the generic error
                    // state below.
                    val params = YocoSDK.transactionId?.let {
                        YocoSDK.refundParams
                        RefundParams(it, RefundAuthRequest(email, password, null))
                    }

                    if (params != null) {
                        //Only store username if user specifies
                        if (shouldRemember) {
                            // Launched separately, so the save is not awaited before the refund
                            // request runs.
                            saveRefundEmail(email)
                        } else {
                            // Overwrites any previously remembered email when the user opts out.
                            saveRefundEmail("")
                        }
                        // Blocks this IO coroutine until the refund call returns.
                        val refundResult = refundTransactionUseCase.executeNow(params)

                        handleRefundResult(refundResult)
                    } else {
                        refunded.postValue(
                            ViewState(
                                ViewState.Status.ERROR,
                                error = ErrorBinding().apply {
                                    type = ErrorType.RefundError(RefundErrorType.FAILED)
                                    error = "There was a problem performing the refund request"
                                }
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Catches anything thrown in the IO block, including use-case errors and the
                // ApiError cast; the posted text is the exception message, which may be null.
                refunded.postValue(
                    ViewState(
                        ViewState.Status.ERROR,
                        error = ErrorBinding().apply {
                            type = ErrorType.RefundError(RefundErrorType.FAILED)
                            error = e.message
                        }
                    )
                )
            }
        }
    }

    /**
     * Exposes the state read-only so only this class can change it.
     */
    fun refunded(): LiveData<ViewState<RefundInfo>> = refunded

    fun savedRefundEmail(): LiveData<ViewState<String>> = savedRefundEmail
}
