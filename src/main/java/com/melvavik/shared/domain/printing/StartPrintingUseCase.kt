/*
 * Starts a print from the receipt and merchant info already carried in PrintParams and relays the
 * print progress through result. execute hands the parameters to the printing repository, keeps
 * the returned stream in dataResult and attaches it as a source of result. clearObservers detaches
 * that source and resets result to an empty DataResult.
 */
package com.melvavik.shared.domain.printing

import androidx.lifecycle.LiveData
import com.melvavik.ono.common.modules.print.models.OnoPrintResult
import com.melvavik.shared.data.PrintingRepository
import com.melvavik.shared.data.params.PrintParams
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.failed
import com.melvavik.shared.data.result.succeeded
import com.melvavik.shared.data.result.isLoading
import com.melvavik.shared.domain.common.MediatorUseCase

open class StartPrintingUseCase(
    private val repository: PrintingRepository
) : MediatorUseCase<PrintParams, OnoPrintResult>() {

    lateinit var dataResult: LiveData<DataResult<OnoPrintResult>>

    override fun clearObservers() {
        if (::dataResult.isInitialized) {
            result.removeSource(dataResult)
            result.value = DataResult()
        }
    }

    override fun execute(parameters: PrintParams) {
        val printRequestId = parameters.printRequestId
        // Both values must be present: a null throws NullPointerException here, before the
        // repository is called.
        val receiptInfo = parameters.receiptInfo!!
        val merchantInfo = parameters.merchantInfo!!

        this.dataResult = repository.startPrint(
            printRequestId,
            receiptInfo,
            merchantInfo,
            parameters.transactionType,
            parameters.receiptType,
            parameters.signature,
            parameters.metadata
        )

        // Null values and results that are not succeeded, loading or failed are not forwarded.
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
}
