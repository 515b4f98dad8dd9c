package com.melvavik.shared.domain.transaction

import androidx.lifecycle.LiveData

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.data.api.transaction.TransactionsLookupResult
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.domain.common.MediatorUseCase

/**
 * Takes a client transaction id and publishes the integrator's TransactionsLookupResult.
 */
open class LookupIntegratorTransactionsUseCase(private val repository: TransactionRepository) :
    MediatorUseCase<String, TransactionsLookupResult>() {

    private lateinit var dataResult: LiveData<DataResult<TransactionsLookupResult>>

    override fun clearObservers() {
        if (this::dataResult.isInitialized) {
            result.removeSource(dataResult)
            result.value = DataResult()
        }
    }

    override fun execute(parameters: String) {
        dataResult = repository.lookupIntegratorTransactions(parameters)
        result.addSource(dataResult) { dataResult ->
            dataResult?.run { this@LookupIntegratorTransactionsUseCase.result.value = this }
        }
    }
}
