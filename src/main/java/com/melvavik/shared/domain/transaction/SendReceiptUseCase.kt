package com.melvavik.shared.domain.transaction

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.data.api.receipt.SendReceiptRequest
import com.melvavik.shared.data.api.transaction.SendReceiptResponse
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.domain.common.MediatorUseCase

open class SendReceiptUseCase(private val repository: TransactionRepository) :
    MediatorUseCase<SendReceiptRequest, SendReceiptResponse>() {
    private lateinit var dataResult: LiveData<DataResult<SendReceiptResponse>>
    private var observer: Observer<DataResult<SendReceiptResponse>>? = null

    override fun execute(parameters: SendReceiptRequest) {
        observer?.let { dataResult.removeObserver(it) }
        dataResult = repository.sendReceipt(parameters)
        // Registered with observeForever, not addSource, so clearing result would not detach it;
        // each execute removes the previous observer before adding its own.
        val newObserver = object : Observer<DataResult<SendReceiptResponse>> {
            override fun onChanged(dataResponse: DataResult<SendReceiptResponse>?) {
                // Only forward results that carry a payload
                if (dataResponse != null && dataResponse.result != null) {
                    // A DataResult whose result is null leaves result unchanged, so observers keep
                    // the previous value.
                    result.value = dataResponse
                }
            }
        }
        observer = newObserver
        dataResult.observeForever(newObserver)
    }
}
