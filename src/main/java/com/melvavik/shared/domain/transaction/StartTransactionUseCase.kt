/*
 * Starts a payment through the transaction repository and relays its progress into the mediator's
 * result LiveData. execute builds a TransactionInitiator from stored integrator preferences and
 * passes it, together with the payment parameters, to startTransaction. It then adds the returned
 * LiveData as a source of result. clearObservers undoes this by removing the source and resetting
 * result to an empty DataResult, so it should run before a new execute replaces dataResult.
 */
package com.melvavik.shared.domain.transaction

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.data.params.PaymentParams
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.failed
import com.melvavik.shared.data.result.succeeded
import com.melvavik.shared.data.result.isLoading
import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.MediatorUseCase

open class StartTransactionUseCase(
    private val repository: TransactionRepository,
    private val preferenceStorage: PreferenceStorage,
) : MediatorUseCase<PaymentParams, Transaction>() {

    lateinit var dataResult: LiveData<DataResult<Transaction>>

    override fun clearObservers() {
        if (this::dataResult.isInitialized) {
            result.removeSource(dataResult)
            result.value = DataResult()
        }
    }

    override fun execute(parameters: PaymentParams) {
        // A null or blank stored name falls back to "PaymentSDK"; for example, a stored name of "
        // " yields "PaymentSDK".
        val integratorName: String =
            if (preferenceStorage.integratorName.isNullOrBlank()) "PaymentSDK" else preferenceStorage.integratorName
        // A blank UUID becomes null rather than an empty string, so the initiator carries either a
        // non-blank UUID or null.
        val integratorUUID: String? =
            if (preferenceStorage.integratorUUID.isNullOrBlank()) null else preferenceStorage.integratorUUID

        dataResult = repository.startTransaction(
            parameters.clientTransactionId,
            parameters.amountInCents,
            parameters.currency,
            parameters.tippingCfg,
            TransactionInitiator(integratorName, integratorUUID),
            parameters.metadata,
            parameters.activity,
        )
        result.addSource(dataResult, object : Observer<DataResult<Transaction>> {
            override fun onChanged(dataResult: DataResult<Transaction>) {
                // Only succeeded, loading or failed results are copied into result; any other
                // state is dropped.
                dataResult.run {
                    if (succeeded) {
                        this@StartTransactionUseCase.result.value = this
                    }
                    if (isLoading) {
                        this@StartTransactionUseCase.result.value = this
                    }
                    if (failed) {
                        this@StartTransactionUseCase.result.value = this
                    }
                }
            }
        })
    }
}
