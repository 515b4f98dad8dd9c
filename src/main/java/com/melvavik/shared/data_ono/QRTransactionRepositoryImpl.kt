/*
 * Bridges the payment SDK's QR payment flow to a single LiveData stream that the UI observes.
 * startRepoListener registers this object as the SDK's QR listener, or clears it, and resets the
 * stream to null. startTransaction then posts a Loading state and asks the SDK to begin, and the
 * SDK's callbacks replace the stream's value with a status plus the latest QRTransaction. The
 * listener must be registered before a transaction starts, because callbacks only arrive here
 * while it is set. startTransaction and getQRTransaction return the same LiveData instance, so
 * every observer sees one shared state.
 */
package com.melvavik.shared.data_ono

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.qr.QRTransactionListener
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.shared.data.QRTransactionRepository
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.StatusResult
import com.melvavik.shared.extensions.TAG
import timber.log.Timber

class QRTransactionRepositoryImpl : QRTransactionRepository, QRTransactionListener {

    /**
     * Holds the latest status paired with the last known transaction; it is null until the first
     * update after startRepoListener.
     */
    private val currentQRTransaction = MutableLiveData<DataResult<QRTransaction>>()

    companion object {
        private const val TAG = "QRTransactionRepositoryImpl>"
    }

    override fun startTransaction(
        clientTransactionId: String,
        amount: Long,
        currency: OnoCurrency,
        transactionInitiator: TransactionInitiator,
        metadata: Map<String, String>?
    ): LiveData<DataResult<QRTransaction>> {
        Timber.tag(TAG).i("starting QR transaction: [$clientTransactionId] for ${currency.symbol}$amount")
        // Posted rather than set, so it can be called off the main thread; the previous
        // transaction data is kept so observers still have something to show while loading.
        currentQRTransaction.postValue(DataResult(StatusResult.Loading(), currentQRTransaction.value?.data))
        // currency.name passes the enum constant's name, not its symbol, to the SDK.
        OnoSDK.startQRTransaction(
            clientTransactionId, amount, currency.name, transactionInitiator, metadata
        )

        return currentQRTransaction
    }

    override fun qrTransactionUpdated(transaction: QRTransaction?) {
        Timber.tag(TAG).i("OnoSDK> qrTransactionUpdated> [${transaction?.clientTransactionId}] with [${transaction?.state?.name}]")
        // A null transaction leaves the stream unchanged.
        transaction?.let {
            currentQRTransaction.value =
                DataResult(StatusResult.QRTransactionUpdated(), transaction)
        }
    }

    override fun qrTransactionCompleted(transaction: QRTransaction) {
        Timber.tag(TAG)
            .i("OnoSDK> qrTransactionCompleted> [${transaction.clientTransactionId}]")
        val transactionError = transaction.transactionError
        // A completed transaction that carries an error becomes an error state with its
        // user-facing description; otherwise it is a plain completion.
        val statusResult = if (transactionError != null) {
            StatusResult.QRTransactionErrorState(
                transactionError.errorDetails.userDescription,
                transactionError
            )
        } else {
            StatusResult.QRTransactionCompleted()
        }

        currentQRTransaction.value =
            DataResult(statusResult, transaction)
    }

    override fun presentQrCode(qrCode: String, transaction: QRTransaction) {
        Timber.tag(TAG)
            .i("OnoSDK> presentQrCode> [${transaction.clientTransactionId}] with [${transaction.state.name}]")
        // Assigning value directly, here and in the other callbacks, follows LiveData.setValue
        // rules and must happen on the main thread.
        currentQRTransaction.value =
            DataResult(StatusResult.PresentQRTransaction(qrCode), transaction)
    }

    override fun qrTransactionStartFailed(error: ErrorDetails) {
        Timber.tag(TAG).i("OnoSDK> qrTransactionStartFailed: [${error.userDescription}]")
        // Keeps the prior transaction data, because a failed start supplies no new transaction.
        currentQRTransaction.postValue(
            DataResult(
                StatusResult.QRTransactionStartFailed(error.userDescription),
                currentQRTransaction.value?.data
            )
        )
    }

    override fun getQRTransaction(): LiveData<DataResult<QRTransaction>> {
        Timber.tag(TAG).i("getting current QR transaction")
        return currentQRTransaction
    }

    override fun cancelTransaction() {
        Timber.tag(TAG).i("Cancelling current QR transaction")
        OnoSDK.cancelTransaction("User has cancelled the QR transaction")
    }

    override fun startRepoListener(startListener: Boolean) {
        Timber.tag(TAG).i("initialising QR transaction listener")
        // Clears state left from a previous transaction, so new observers don't receive a stale
        // result.
        currentQRTransaction.value = null
        if (startListener) OnoSDK.setQRTransactionListener(this)
        else OnoSDK.setQRTransactionListener(null)
    }
}
