/*
 * Exposes the repository's current transaction through the mediator's result LiveData. execute
 * stores the repository's LiveData in dataResult and adds it as a source of result. clearObservers
 * detaches that source and resets result to an empty DataResult. The field keeps only the latest
 * source, so clearObservers should run before execute is called again, or the earlier source stays
 * attached to result.
 */
package com.melvavik.shared.domain.transaction

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.failed
import com.melvavik.shared.data.result.succeeded
import com.melvavik.shared.data.result.isLoading
import com.melvavik.shared.domain.common.MediatorUseCase

open class GetTransactionUseCase(private val repository: TransactionRepository) :
    MediatorUseCase<Unit, Transaction>() {

    lateinit var dataResult: LiveData<DataResult<Transaction>>

    /**
     * Has no effect before the first execute, because dataResult is lateinit; after that,
     * observers of result receive an empty DataResult.
     */
    override fun clearObservers() {
        if (this::dataResult.isInitialized) {
            result.removeSource(dataResult)
            result.value = DataResult()
        }
    }

    override fun execute(parameters: Unit) {
        dataResult = repository.getTransaction()
        result.addSource(dataResult, object : Observer<DataResult<Transaction>> {
            override fun onChanged(dataResult: DataResult<Transaction>?) {
                // Null updates are ignored. Succeeded, loading and failed results are forwarded
                // unchanged, and a result that matches none of the three is dropped.
                dataResult?.run {
                    if (succeeded) {
                        this@GetTransactionUseCase.result.value = this
                    }
                    if (isLoading) {
                        this@GetTransactionUseCase.result.value = this
                    }
                    if (failed) {
                        this@GetTransactionUseCase.result.value = this
                    }
                }
            }
        })
    }
}
