/*
 * Looks up the last transaction for a String parameter and relays each non-null DataResult from
 * the repository's LiveData into result. clearObservers removes the stored source and resets
 * result to an empty DataResult; it has no effect before the first execute.
 */
package com.melvavik.shared.domain.transaction

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.domain.common.MediatorUseCase

open class LookupLastTransactionUseCase(private val repository: TransactionRepository) :
    MediatorUseCase<String, OnoTransactionLookupResult>() {

    private lateinit var dataResult: LiveData<DataResult<OnoTransactionLookupResult>>

    override fun clearObservers() {
        if (this::dataResult.isInitialized) {
            result.removeSource(dataResult)
            result.value = DataResult()
        }
    }

    override fun execute(parameters: String) {
        dataResult = repository.lookupLastTransaction(parameters)
        result.addSource(dataResult, object : Observer<DataResult<OnoTransactionLookupResult>> {
            override fun onChanged(dataResult: DataResult<OnoTransactionLookupResult>?) {
                // There is no state filter here: loading, success and failure results all pass
                // through unchanged.
                dataResult?.run { this@LookupLastTransactionUseCase.result.value = this }
            }
        })
    }
}
