/*
 * Turns the payment SDK's transaction callbacks and the receipt HTTP calls into LiveData streams
 * of DataResult. Each receipt call makes its own LiveData, starts a one-off IO coroutine to fill
 * it, and returns the LiveData at once. The card flow shares one stream: startRepoListener(true)
 * hands this object to OnoSDK.setTransactionListener, startTransaction posts Loading and asks the
 * SDK to start, and the TransactionListener overrides then replace the stream's value with each
 * new status. getTransaction and getEMVApplicationList read that same stream, and
 * lookupLastTransaction reuses a second shared stream for every lookup.
 */
package com.melvavik.shared.data_ono

import android.app.Activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.terminal.models.TippingCfg
import com.melvavik.ono.common.modules.transaction.TransactionListener
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Http
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.utils.ReflectionHelper
import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.data.api.receipt.SendReceiptRequest
import com.melvavik.shared.data.api.transaction.CoreTransactionLookupResult
import com.melvavik.shared.data.api.transaction.HtmlReceiptResponse
import com.melvavik.shared.data.api.transaction.SendReceiptResponse
import com.melvavik.shared.data.api.transaction.TransactionsLookupResult
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.StatusResult
import com.melvavik.shared.data_api.transaction.TransactionApiService
import com.melvavik.shared.extensions.TAG
import com.melvavik.shared.extensions.fetch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

class TransactionRepositoryImpl(private val transactionApiService: TransactionApiService) :
    TransactionRepository, TransactionListener {

    /**
     * Holds the state of the active card transaction, and startTransaction and getTransaction both
     * return this same object. The SDK callbacks below set value directly, and LiveData accepts
     * that only on the main thread. startTransaction and startTransactionFailed use postValue
     * instead.
     */
    private val currentTransaction = MutableLiveData<DataResult<Transaction>>()

    private val lookupTransactions = MutableLiveData<DataResult<TransactionsLookupResult>>()

    /**
     * Shared by every lookupLastTransaction call, so an observer only ever sees the most recent
     * lookup.
     */
    private val lastTransaction = MutableLiveData<DataResult<OnoTransactionLookupResult>>()

    /**
     * The returned LiveData holds no value until the coroutine posts exactly one result: Success
     * with the parsed receipt, or ServerError with null data.
     */
    override fun fetchHtmlReceipt(transactionId: String): LiveData<DataResult<HtmlReceiptResponse>> {
        Timber.tag(TAG).i("Looking up integrator transactions with [$transactionId]")
        val liveData = MutableLiveData<DataResult<HtmlReceiptResponse>>()
        // A new Job is made on each call, so the coroutine belongs to no outside lifecycle and
        // nothing cancels it.
        val fetchJob = Job()

        CoroutineScope(fetchJob + Dispatchers.IO).launch(Dispatchers.IO) {
            try {
                // Only DataResult.ServerException is caught. Its code and error are copied into
                // ServerError, and data is left null.
                val htmlReceiptResponse = transactionApiService.fetchReceiptHtml(transactionId).fetch()
                liveData.postValue(DataResult(result = StatusResult.Success(), data = htmlReceiptResponse))
            } catch (ex: DataResult.ServerException) {
                liveData.postValue(
                    DataResult(
                        result = StatusResult.ServerError(
                            code = ex.code,
                            error = ex.error
                        ), data = null
                    )
                )
            }
            // Runs after the result has been posted, on both the success path and the caught-error
            // path, and closes the throwaway scope.
            fetchJob.complete()
        }
        return liveData
    }


    /**
     * Works in the same way as fetchHtmlReceipt but returns the core transaction lookup result in
     * place of the HTML receipt.
     */
    override fun fetchReceipt(transactionId: String): LiveData<DataResult<CoreTransactionLookupResult>> {
        Timber.tag(TAG).i("Looking up integrator transactions with [$transactionId]")
        val liveData = MutableLiveData<DataResult<CoreTransactionLookupResult>>()
        val fetchJob = Job()

        CoroutineScope(fetchJob + Dispatchers.IO).launch(Dispatchers.IO) {
            try {
                val coreTransactionLookupResult = transactionApiService.fetchReceipt(transactionId).fetch()
                liveData.postValue(DataResult(result = StatusResult.Success(), data = coreTransactionLookupResult))
            } catch (ex: DataResult.ServerException) {
                liveData.postValue(
                    DataResult(
                        result = StatusResult.ServerError(
                            code = ex.code,
                            error = ex.error
                        ), data = null
                    )
                )
            }
            fetchJob.complete()
        }
        return liveData
    }

    override fun cancelTransaction() {
        Timber.tag(TAG).i("Cancelling current transaction")
        // The fixed reason string is passed to the SDK with every cancel, whoever started the
        // cancel.
        OnoSDK.cancelTransaction("User has cancelled the transaction")
    }

    override fun getEMVApplicationList(): List<String> {
        Timber.tag(TAG).i("getting EMV Application list")
        // Reads the transaction held in the shared stream. It returns an empty list when there is
        // no value, no data or no emvApplications, for example right after startRepoListener.
        return currentTransaction.value?.data?.emvApplications ?: emptyList()
    }

    override fun getTransaction(): LiveData<DataResult<Transaction>> {
        Timber.tag(TAG).i("getting current transaction")
        return currentTransaction
    }

    /**
     * The four outcomes map as follows: a lookup with no errorDetails gives
     * LastTransactionCompleted, a lookup with errorDetails gives LastTransactionError with data
     * kept, Http.NotFound gives LastTransactionNotFound, and any other error gives
     * LastTransactionError with no data.
     */
    override fun lookupLastTransaction(transactionId: String): LiveData<DataResult<OnoTransactionLookupResult>> {
        Timber.tag(TAG).i("Looking up last transaction [$transactionId]")
        // Set synchronously to null, so observers drop the previous lookup before the asynchronous
        // answer arrives.
        lastTransaction.value = null

        OnoSDK.lookupTransaction(
            transactionId, onComplete = {
                if (it.errorDetails == null) {
                    lastTransaction.postValue(
                        DataResult(
                            result = StatusResult.LastTransactionCompleted(),
                            data = it
                        )
                    )
                } else {
                    // The lookup result is still attached as data, so observers can show the
                    // transaction next to its errorDetails.
                    lastTransaction.postValue(
                        DataResult(
                            result = StatusResult.LastTransactionError(
                                transactionError = it.errorDetails
                            ), data = it
                        )
                    )
                }
            }, onError = {
                if (it is Http.NotFound) {
                    // A not-found error gets its own status, so callers can tell "no such
                    // transaction" apart from a failed lookup.
                    lastTransaction.postValue(
                        DataResult(
                            result = StatusResult.LastTransactionNotFound(
                                it
                            )
                        )
                    )
                } else {
                    lastTransaction.postValue(
                        DataResult(
                            result = StatusResult.LastTransactionError(
                                it
                            )
                        )
                    )
                }
            })
        return lastTransaction
    }

    override fun retryTransactionAuth(transactionClientId: String) {
        // The status is replaced with no data, so observers lose the previous Transaction until
        // the SDK calls back again.
        currentTransaction.value = DataResult(result = StatusResult.TransactionRetryingAuth())
        OnoSDK.retryTransactionAuth(transactionClientId)
    }

    override fun selectEMVApplication(index: Int) {
        Timber.tag(TAG).i("EMV Application selected [$index]")
        // The index is passed to the SDK as it stands, so it should refer to a position in the
        // list offered by transactionRequiresEMVSelection.
        OnoSDK.emvApplicationSelected(index)
    }

    override fun sendReceipt(requestParams: SendReceiptRequest): LiveData<DataResult<SendReceiptResponse>> {
        Timber.tag(TAG).i("Sending receipt for [${requestParams.transactionId}]")
        val liveData = MutableLiveData<DataResult<SendReceiptResponse>>()
        val sendReceiptJob = Job()

        // Follows the same one-off Job and IO pattern as the receipt fetches, so exactly one value
        // is posted per call.
        CoroutineScope(sendReceiptJob + Dispatchers.IO).launch(Dispatchers.IO) {
            try {
                val sendReceipt = transactionApiService.sendReceipt(requestParams, requestParams.transactionId)
                // A successful call is always reported as receiptSent = true. The server's message,
                // if any, is copied through.
                val receiptResponse = sendReceipt.fetch()
                val sendReceiptData = SendReceiptResponse.ReceiptSentData(receiptSent = true, message = receiptResponse.message)
                val sendReceiptResponse = SendReceiptResponse(data = sendReceiptData)
                liveData.postValue(DataResult(result = StatusResult.Success(), data = sendReceiptResponse))
            } catch (ex: DataResult.ServerException) {
                // On failure the response is still filled in, with receiptSent = false and the
                // server error as its message, so observers read the outcome from data as well as
                // from status.
                val sendReceiptData = SendReceiptResponse.ReceiptSentData(receiptSent = false, message = ex.error)
                val sendReceiptResponse = SendReceiptResponse(data = sendReceiptData)
                liveData.postValue(
                    DataResult(
                        result = StatusResult.ServerError(
                            code = ex.code,
                            error = ex.error
                        ), data = sendReceiptResponse
                    )
                )
            }
            // Reached after either posted outcome, and ends the throwaway scope.
            sendReceiptJob.complete()
        }
        return liveData
    }

    override fun startRepoListener(startListener: Boolean) {
        // The stream is cleared whether the listener is being set or removed, so a new session
        // never starts with an old transaction.
        currentTransaction.value = null
        if (startListener) {
            Timber.tag(TAG).i("initialising transaction listener")
            // Passing this object is what routes the TransactionListener overrides below into
            // currentTransaction, and passing null stops them.
            OnoSDK.setTransactionListener(this)
        } else {
            Timber.tag(TAG).i("clearing transaction listener")
            OnoSDK.setTransactionListener(null)
        }
    }

    override fun startTransaction(
        clientTransactionId: String,
        amount: Long,
        currency: OnoCurrency,
        tippingCfg: TippingCfg,
        transactionInitiator: TransactionInitiator,
        metadata: Map<String, String>?,
        activity: Activity?
    ): LiveData<DataResult<Transaction>> {
        Timber.tag(TAG).i("starting transaction: [$clientTransactionId] for [$amount]")
        // Loading keeps any data the stream already holds, so a screen can keep showing the last
        // transaction while the new one starts.
        currentTransaction.postValue(
            DataResult(
                result = StatusResult.Loading(),
                data = currentTransaction.value?.data
            )
        )
        // The currency is sent as the enum constant's name. For example, amount 1000 with
        // ValueIncludedInTransactionAmount of value 150 sends amountInCents 1150, while any other
        // tipping config sends 1000.
        OnoSDK.startTransaction(
            // A tip that is included in the transaction amount is added on top of the base amount
            amountInCents = when (tippingCfg) {
                is TippingCfg.ValueIncludedInTransactionAmount -> amount + tippingCfg.value.toLong()
                else -> amount
            },
            clientTransactionId = clientTransactionId,
            currency = currency.name,
            initiatedBy = transactionInitiator,
            tippingCfg = tippingCfg,
            metadata = metadata
        )
        // The terminal services are optional modules, so they are reached by reflection
        activity?.let {
            // Each service object is loaded by class name, and setActivity is called on it with
            // the activity. Nothing happens when activity is null.
            ReflectionHelper("com.melvavik.ono.android.integratedTerminal.GetIntegratedTerminalService")
                .loadObject()
                .invoke("setActivity", it)

            ReflectionHelper("com.melvavik.ono.android.kozen.GetKozenService").loadObject()
                .invoke("setActivity", it)
        }
        // This is the same shared LiveData that getTransaction returns.
        return currentTransaction
    }

    override fun startTransactionFailed(errorDetails: ErrorDetails) {
        Timber.tag(TAG).i("OnoSDK> startTransactionFailed: [${errorDetails.userDescription}]")
        // Uses postValue and keeps the previous data, so the failure shows the user description
        // without clearing the last transaction.
        currentTransaction.postValue(
            DataResult(
                result = StatusResult.TransactionStartFailed(errorDetails.userDescription),
                data = currentTransaction.value?.data
            )
        )
    }

    override fun submitSignature(signature: String) {
        Timber.tag(TAG).i("Submitting signature")
        // The SDK is always told the signature is a JPEG in base64, so callers must pass it
        // already encoded that way.
        OnoSDK.transactionSignature(signature, "image/jpeg", "base64")
    }

    override fun transactionCompleted(transaction: Transaction) {
        Timber.tag(TAG).i("OnoSDK> transactionCompleted: [${transaction.clientTransactionId}]")
        // The status defaults to TransactionCompleted and becomes TransactionErrorState only when
        // transactionError is set. The transaction is stored as data in both cases.
        var statusResult: StatusResult = StatusResult.TransactionCompleted()
        transaction.transactionError?.let {
            statusResult =
                StatusResult.TransactionErrorState(it.errorDetails.userDescription, it)
        }
        currentTransaction.value = DataResult(result = statusResult, data = transaction)
    }

    override fun transactionRequiresEMVSelection(
        transaction: Transaction?,
        emvApplicationsList: List<String>?
    ) {
        Timber.tag(TAG).i("OnoSDK> transactionRequiresEMVSelection: [${transaction?.clientTransactionId}]")
        // A null transaction is ignored, so the offered list is not published.
        // getEMVApplicationList reads the stored transaction's emvApplications, not this list.
        transaction?.let {
            currentTransaction.value =
                DataResult(
                    result = StatusResult.TransactionEMVSelection(emvApplicationsList),
                    data = transaction
                )
        }
    }

    override fun transactionRequiresSignature(transaction: Transaction) {
        Timber.tag(TAG).i("OnoSDK> transactionRequiresSignature: [${transaction.clientTransactionId}]")
        currentTransaction.value =
            DataResult(
                result = StatusResult.TransactionRequiresSignature(),
                data = transaction
            )
    }

    override fun transactionUpdated(transaction: Transaction?) {
        Timber.tag(TAG).i("OnoSDK> transactionUpdated> [${transaction?.clientTransactionId}] with [${transaction?.state?.name}]")
        // Null updates are dropped, so the stream keeps its last transaction.
        transaction?.let {
            currentTransaction.value =
                DataResult(result = StatusResult.TransactionUpdated(), data = it)
        }
    }

    override fun transactionWaitingForRetryOrReject(transaction: Transaction, message: String) {
        Timber.tag(TAG).i("Showing retry auth or quit")
        // The message argument is not stored, and observers get only the status and the
        // transaction.
        currentTransaction.value =
            DataResult(
                result = StatusResult.TransactionRequiresUserToRetryOrQuit(),
                data = transaction
            )
    }

    override fun transactionWillReverseOrRefundedPrompt(message: String) {
        Timber.tag(TAG).i("Showing transaction reversed or refunded prompt")
        // Published with no data, so the current Transaction is dropped from the stream while this
        // prompt is shown.
        currentTransaction.value =
            DataResult(result = StatusResult.TransactionShowAssurancePrompt())
    }

    override fun voidRejectTransaction(transactionClientId: String) {
        // The transaction is voided by its client transaction id through the SDK.
        OnoSDK.voidTransaction(transactionClientId)
    }

    companion object {
        /**
         * Timber calls inside this class use this constant, because companion members resolve
         * ahead of the imported TAG extension.
         */
        private const val TAG = "TransactionRepositoryImpl>"
    }
}
