/*
 * Drives a payment screen's transaction flow for either a card or a QR payment, picking the path
 * each time from the global YocoSDK.paymentType. At construction it attaches one use-case result
 * stream to the inherited _transaction. The screen reads that state through transaction,
 * cardTransaction and qrTransaction. Once registered as a lifecycle observer, ON_CREATE fetches
 * the current transaction and starts the matching listener, and ON_DESTROY detaches observers.
 * Between these, UI actions such as startTransaction, cancelTransaction, submitSignature and the
 * auth retry calls each launch a use case in viewModelScope, and several of them read the
 * transaction id, amount and params from YocoSDK.
 */
package com.melvavik.payment_ui_sdk.presentation.transaction

import android.app.Activity
import android.graphics.Bitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.viewModelScope
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import com.melvavik.payment_ui_sdk.extensions.toBase64
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.QRTransactionBinding
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.TransactionBinding
import com.melvavik.payment_ui_sdk.presentation.common.BaseViewModel
import com.melvavik.shared.data.params.PaymentParams
import com.melvavik.shared.domain.core.RefreshStateUseCase
import com.melvavik.shared.domain.qr.GetQRTransactionUseCase
import com.melvavik.shared.domain.qr.StartQRTransactionListenerUseCase
import com.melvavik.shared.domain.qr.StartQRTransactionUseCase
import com.melvavik.shared.domain.qr.StopQRTransactionListenerUseCase
import com.melvavik.shared.domain.transaction.CancelQRTransactionUseCase
import com.melvavik.shared.domain.transaction.CancelTransactionUseCase
import com.melvavik.shared.domain.transaction.GetEMVApplicationListUseCase
import com.melvavik.shared.domain.transaction.GetTransactionUseCase
import com.melvavik.shared.domain.transaction.LookupIntegratorTransactionsUseCase
import com.melvavik.shared.domain.transaction.LookupLastTransactionUseCase
import com.melvavik.shared.domain.transaction.QuitRetryingAuthUseCase
import com.melvavik.shared.domain.transaction.RetryAuthUseCase
import com.melvavik.shared.domain.transaction.SelectEMVApplicationUseCase
import com.melvavik.shared.domain.transaction.StartTransactionListenerUseCase
import com.melvavik.shared.domain.transaction.StartTransactionUseCase
import com.melvavik.shared.domain.transaction.StopTransactionListenerUseCase
import com.melvavik.shared.domain.transaction.SubmitSignatureUseCase
import kotlin.properties.Delegates
import kotlinx.coroutines.launch

/**
 * Holds one use case per operation, with separate card and QR variants for start, get, cancel and
 * listener control. The EMV selection, signature, state refresh, lookup and auth retry use cases
 * are called without branching on payment type.
 */
internal class TransactionViewModel(
    private val startTransactionListenerUseCase: StartTransactionListenerUseCase,
    private val stopQRTransactionListenerUseCase: StopQRTransactionListenerUseCase,
    private val startQRTransactionListenerUseCase: StartQRTransactionListenerUseCase,
    private val stopTransactionListenerUseCase: StopTransactionListenerUseCase,
    private val getTransactionUseCase: GetTransactionUseCase,
    private val getQRTransactionUseCase: GetQRTransactionUseCase,
    private val startTransactionUseCase: StartTransactionUseCase,
    private val startQRTransactionUseCase: StartQRTransactionUseCase,
    private val cancelTransactionUseCase: CancelTransactionUseCase,
    private val cancelQRTransactionUseCase: CancelQRTransactionUseCase,
    private val getEMVApplicationListUseCase: GetEMVApplicationListUseCase,
    private val selectEMVApplicationUseCase: SelectEMVApplicationUseCase,
    private val submitSignatureUseCase: SubmitSignatureUseCase,
    private val refreshStatesUseCase: RefreshStateUseCase,
    private val lookupLastTransactionUseCase: LookupLastTransactionUseCase,
    private val lookupIntegratorTransactionsUseCase: LookupIntegratorTransactionsUseCase,
    private val retryAuthUseCase: RetryAuthUseCase,
    private val quitRetryingAuthUseCase: QuitRetryingAuthUseCase
) : BaseViewModel(), LifecycleObserver {

    /**
     * These result streams are obtained once at construction, and init attaches at most one of
     * them to _transaction.
     */
    private val currentTransactionResult = getTransactionUseCase.observeResult()
    private val currentQRTransactionResult = getQRTransactionUseCase.observeResult()
    private val lastTransactionResult = lookupLastTransactionUseCase.observeResult()
    /**
     * Cached EMV application list; it stays null until the first getEMVApplicationList call, and
     * that null check is what stops later calls from reloading it.
     */
    private val emvList = MutableLiveData<ViewState<List<String>>>()
    /**
     * Reset to false on every ON_CREATE by getCurrentTransaction; nothing in this class sets it to
     * true.
     */
    var transactionStarted = false

    /**
     * Delegates.notNull makes any read of this before setAmount throw IllegalStateException.
     */
    private var amountInCents: Long by Delegates.notNull()

    init {
        // Feed the transaction state from the source matching the current flow
        if (YocoSDK.paymentResultValue != null) {
            _transaction.addSource(lastTransactionResult, this::handleLastTransactionResult)
        } else {
            if (YocoSDK.paymentType == PaymentType.CARD) {
                // Card and QR results go through the same handleTransactionResult; only the source
                // stream differs.
                _transaction.addSource(currentTransactionResult, this::handleTransactionResult)
            } else if (YocoSDK.paymentType == PaymentType.QR) {
                _transaction.addSource(
                    currentQRTransactionResult,
                    this::handleTransactionResult
                )
            }
        }
    }

    fun getEMVApplicationList() {
        // Loads once per ViewModel: LOADING is posted first so observers can show progress, then
        // SUCCESS carrying the use case's data.
        if (emvList.value == null) {
            viewModelScope.launch {
                emvList.postValue(ViewState(ViewState.Status.LOADING))
                emvList.postValue(
                    ViewState(
                        ViewState.Status.SUCCESS,
                        getEMVApplicationListUseCase.executeNow(Unit).data
                    )
                )
            }
        }
    }

    fun getLastTransactionResult() {
        viewModelScope.launch {
            // Does nothing when no clientTransactionId is set. The lookup result arrives through
            // lastTransactionResult, which reaches transaction only if paymentResultValue was set
            // when this ViewModel was built.
            YocoSDK.clientTransactionId?.let {
                lookupLastTransactionUseCase.execute(it)
            }
        }
    }

    fun emvList(): LiveData<ViewState<List<String>>> {
        return emvList
    }

    val cardTransaction: TransactionBinding? get() {
        // Safe cast: null when there is no state, no data, or the data is a QR binding;
        // qrTransaction is likewise null for a card binding.
        return transaction.value?.data as? TransactionBinding
    }

    val qrTransaction: QRTransactionBinding? get() {
        return transaction.value?.data as? QRTransactionBinding
    }

    fun selectEMVApplication(index: Int) {
        viewModelScope.launch {
            selectEMVApplicationUseCase.executeNow(index)
        }
    }

    fun hasSupportedReceiptTypes(): Boolean {
        // A missing params object, delegate or list counts as size 0. For example, a delegate
        // listing two types returns true, and a null delegate returns false.
        return (YocoSDK.paymentParams?.receiptDelegate?.supportedReceiptTypes()?.size ?: 0) > 0
    }

    fun submitSignature(signature: Bitmap) {
        viewModelScope.launch {
            // The signature is sent as a Base64 string built from the bitmap by toBase64.
            submitSignatureUseCase.executeNow(signature.toBase64())
        }
    }

    fun retryTransactionAuth() {
        viewModelScope.launch {
            // Silently skipped when clientTransactionId is null; quitRetryingAuth behaves the same
            // way.
            YocoSDK.clientTransactionId?.let {
                retryAuthUseCase.executeNow(it)
            }
        }
    }

    fun quitRetryingAuth() {
        viewModelScope.launch {
            YocoSDK.clientTransactionId?.let {
                quitRetryingAuthUseCase.executeNow(it)
            }
        }
    }

    fun refreshState() {
        viewModelScope.launch {
            refreshStatesUseCase.executeNow(Unit)
        }
    }

    fun setAmount(amountInCents: Long) {
        this.amountInCents = amountInCents
    }

    fun startTransaction(activity: Activity) {
        viewModelScope.launch {
            // Thrown inside the launched coroutine, so the caller returns normally and the failure
            // surfaces through viewModelScope rather than at the call site.
            val clientId =
                YocoSDK.clientTransactionId ?: throw IllegalArgumentException("No clientTransactionId has been set")
            // A missing SDK amount is sent as 0 cents.
            val amount = YocoSDK.amountInCents ?: 0
            val paymentParams = YocoSDK.paymentParams

            if (YocoSDK.paymentType == PaymentType.CARD) {
                // OnoCurrency.valueOf maps by enum name, so YocoSDK.currency needs a same-named
                // OnoCurrency constant or valueOf throws IllegalArgumentException.
                startTransactionUseCase.execute(
                    PaymentParams(
                        clientId,
                        amount,
                        OnoCurrency.valueOf(YocoSDK.currency.name),
                        YocoSDK.tippingConfig.tippingCfg,
                        paymentParams?.metadata,
                        activity
                    )
                )
                // Only the card path refreshes state after starting; this runs once execute has
                // returned and launches its own coroutine.
                refreshState()
            } else if (YocoSDK.paymentType == PaymentType.QR) {
                startQRTransactionUseCase.execute(
                    PaymentParams(
                        clientId,
                        amount,
                        OnoCurrency.valueOf(YocoSDK.currency.name),
                        YocoSDK.tippingConfig.tippingCfg,
                        paymentParams?.metadata,
                        activity
                    )
                )
            }
        }
    }

    fun cancelTransaction() {
        viewModelScope.launch {
            // Routes by the current paymentType; with any other type the call does nothing.
            if (YocoSDK.paymentType == PaymentType.CARD) {
                cancelTransactionUseCase.executeNow(Unit)
            } else if (YocoSDK.paymentType == PaymentType.QR) {
                cancelQRTransactionUseCase.executeNow(Unit)
            }
        }
    }

    /**
     * Runs when the observed lifecycle is destroyed. It removes the card result source from
     * _transaction and clears lookup observers whatever the type. It then clears the get and start
     * use cases of the current type.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun clearObservers() {
        _transaction.removeSource(currentTransactionResult)
        lookupLastTransactionUseCase.clearObservers()
        when (YocoSDK.paymentType) {
            PaymentType.CARD -> {
                getTransactionUseCase.clearObservers()
                startTransactionUseCase.clearObservers()
            }
            PaymentType.QR -> {
                getQRTransactionUseCase.clearObservers()
                startQRTransactionUseCase.clearObservers()
            }
            else -> { }
        }
    }

    fun clearTransaction() {
        // Clears only the start use case of the current type, leaving the get use cases and the
        // _transaction sources in place, unlike clearObservers.
        if (YocoSDK.paymentType == PaymentType.CARD) {
            startTransactionUseCase.clearObservers()
        } else if (YocoSDK.paymentType == PaymentType.QR) {
            startQRTransactionUseCase.clearObservers()
        }
    }

    /**
     * Both ON_CREATE handlers run when the observed lifecycle is created; the code here sets no
     * order between them.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private fun getCurrentTransaction() {
        // The flag is reset before the fetch is launched, so a check made right after ON_CREATE
        // sees false.
        transactionStarted = false
        viewModelScope.launch {
            if (YocoSDK.paymentType == PaymentType.CARD) {
                getTransactionUseCase.execute(Unit)
            } else if (YocoSDK.paymentType == PaymentType.QR) {
                getQRTransactionUseCase.execute(Unit)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private fun startListeners() {
        // Listeners started here are stopped only through stopListener; the ON_DESTROY handling in
        // this class does not call it.
        viewModelScope.launch {
            if (YocoSDK.paymentType == PaymentType.CARD) {
                startTransactionListenerUseCase.executeNow(Unit)
            } else if (YocoSDK.paymentType == PaymentType.QR) {
                startQRTransactionListenerUseCase.executeNow(Unit)
            }
        }
    }

    fun stopListener() {
        viewModelScope.launch {
            if (YocoSDK.paymentType == PaymentType.CARD) {
                stopTransactionListenerUseCase.executeNow(Unit)
            } else if (YocoSDK.paymentType == PaymentType.QR) {
                stopQRTransactionListenerUseCase.executeNow(Unit)
            }
        }
    }

    /**
     * Read-only view of _transaction for observers, fed by whichever source init attached.
     */
    val transaction: LiveData<ViewState<ATransactionBinding>> get() {
        return _transaction
    }
}
