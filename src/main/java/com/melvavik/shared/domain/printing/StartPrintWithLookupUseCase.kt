/*
 * Prints a receipt for a transaction that is first looked up by its client transaction id. execute
 * fetches the receipt from the transaction repository and watches it with an observer that has no
 * lifecycle owner. A server error becomes a printing error in result. A success starts the print
 * through the printing repository and adds that print stream as a source of result. clearObservers
 * undoes both steps: it removes the lookup observer and the print source, then resets result.
 */
package com.melvavik.shared.domain.printing

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.modules.print.models.OnoPrintResult
import com.melvavik.shared.data.PrintingRepository
import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.data.api.transaction.CoreTransactionLookupResult
import com.melvavik.shared.data.api.transaction.copyWithDefaultValues
import com.melvavik.shared.data.params.PrintParams
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.StatusResult
import com.melvavik.shared.data.result.failed
import com.melvavik.shared.data.result.succeeded
import com.melvavik.shared.data.result.isLoading
import com.melvavik.shared.domain.common.MediatorUseCase

open class StartPrintWithLookupUseCase(
    private val repository: PrintingRepository,
    private val transactionRepository: TransactionRepository
) : MediatorUseCase<PrintParams, OnoPrintResult>() {

    lateinit var dataResult: LiveData<DataResult<OnoPrintResult>>
    lateinit var lookupTransactionResult: LiveData<DataResult<CoreTransactionLookupResult>>
    private var lookupObserver: Observer<DataResult<CoreTransactionLookupResult>>? = null

    /**
     * Reads lookupTransactionResult only when an observer is stored, so it never touches the
     * lateinit field before execute has assigned it.
     */
    private fun removeLookupObserver() {
        lookupObserver?.let { lookupTransactionResult.removeObserver(it) }
        lookupObserver = null
    }

    override fun clearObservers() {
        removeLookupObserver()
        if (::dataResult.isInitialized) {
            result.removeSource(dataResult)
            result.value = DataResult()
        }
    }

    override fun execute(parameters: PrintParams) {

        // Detaches the observer from any earlier lookup, so values from that lookup no longer
        // reach result.
        removeLookupObserver()
        lookupTransactionResult = transactionRepository.fetchReceipt(parameters.clientTransactionId)
        // observeForever has no lifecycle owner. clearObservers detaches the print source and
        // this lookup observer.
        val observer = Observer<DataResult<CoreTransactionLookupResult>> { dataResult ->
            if (dataResult?.result != null) {
                // A null value, a loading value or any status other than ServerError or Success is
                // ignored, and the observer waits for a later value.
                when (dataResult.result) {
                    is StatusResult.ServerError -> {
                        // A server error on the lookup is reported as a printing error with code
                        // 404 and a localised transaction-not-found message.
                        val errorMessage = Localise.string("printErrors_transaction_not_found", "Transaction not found")

                        result.value = DataResult(
                            StatusResult.PrintingError(errorMessage),
                            OnoPrintResult.Error(404, errorMessage)
                        )
                    }
                    is StatusResult.Success -> {
                        // Both !! assertions throw NullPointerException inside the observer if the
                        // lookup carried no receipt info or the parameters carry no merchant info;
                        // in that case no print is started.
                        val receiptInfo = dataResult.data?.data?.receiptInfo?.copyWithDefaultValues()!!

                        val merchantInfo = parameters.merchantInfo!!

                        this.dataResult = repository.startPrint(
                            parameters.printRequestId,
                            receiptInfo,
                            merchantInfo,
                            parameters.transactionType,
                            parameters.receiptType,
                            parameters.signature,
                            parameters.metadata
                        )

                        // As in the plain print use case, only succeeded, loading or failed print
                        // results are copied into result.
                        result.addSource(this.dataResult) {
                            if (it != null) {
                                if (it.succeeded) {
                                    result.value = it
                                }

                                if (it.isLoading) {
                                    result.value = it
                                }

                                if (it.failed) {
                                    result.value = it
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
        lookupObserver = observer
        lookupTransactionResult.observeForever(observer)
    }
}
