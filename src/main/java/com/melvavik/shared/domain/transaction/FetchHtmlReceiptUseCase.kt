package com.melvavik.shared.domain.transaction

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.data.api.transaction.HtmlReceiptResponse
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.domain.common.MediatorUseCase

open class FetchHtmlReceiptUseCase(private val repository: TransactionRepository) :
    MediatorUseCase<String, HtmlReceiptResponse>() {
    private lateinit var dataResponse: LiveData<DataResult<HtmlReceiptResponse>>
    private var observer: Observer<DataResult<HtmlReceiptResponse>>? = null

    override fun execute(parameters: String) {
        if (::dataResponse.isInitialized) observer?.let { dataResponse.removeObserver(it) }
        dataResponse = repository.fetchHtmlReceipt(parameters)
        // observeForever needs no lifecycle owner; the observer added by the previous execute is
        // removed before a new one is added.
        val newObserver = object : Observer<DataResult<HtmlReceiptResponse>> {
            override fun onChanged(dataResponse: DataResult<HtmlReceiptResponse>?) {
                // Only forward results that carry a payload
                if (dataResponse != null && dataResponse.result != null) {
                    // A DataResult with a null result is never published, so result keeps its
                    // previous value.
                    result.value = dataResponse
                }
            }
        }
        observer = newObserver
        dataResponse.observeForever(newObserver)
    }
}
