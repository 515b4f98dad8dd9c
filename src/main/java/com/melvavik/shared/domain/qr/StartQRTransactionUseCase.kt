/*
 * Starts a QR payment through the repository and relays its progress through the inherited
 * mediator result. execute builds the initiator from stored integrator settings, asks the
 * repository for the transaction stream and adds it as a source. clearObservers removes that
 * source and resets result to an empty DataResult, so a later observer does not receive the old
 * transaction.
 */
package com.melvavik.shared.domain.qr

import androidx.lifecycle.LiveData
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.shared.data.QRTransactionRepository
import com.melvavik.shared.data.params.PaymentParams
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.failed
import com.melvavik.shared.data.result.succeeded
import com.melvavik.shared.data.result.isLoading
import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.MediatorUseCase

class StartQRTransactionUseCase(private val repository: QRTransactionRepository,
                                private val preferenceStorage: PreferenceStorage) : MediatorUseCase<PaymentParams, QRTransaction>() {

    /**
     * Set by execute; clearObservers checks isInitialized, so calling it before execute does
     * nothing.
     */
    lateinit var dataResult: LiveData<DataResult<QRTransaction>>

    override fun execute(parameters: PaymentParams) {

        // A blank stored integrator name falls back to "PaymentSDK", and a blank UUID becomes null
        // rather than an empty id.
        val initiatorAppName = if (preferenceStorage.integratorName.isBlank()) "PaymentSDK" else preferenceStorage.integratorName
        val initiatorAppId = if (preferenceStorage.integratorUUID.isBlank()) null else preferenceStorage.integratorUUID

        dataResult = repository.startTransaction(parameters.clientTransactionId,
                parameters.amountInCents,
                parameters.currency,
                TransactionInitiator(initiatorAppName, initiatorAppId),
                metadata = parameters.metadata)

        // There is no null check here, unlike the get use case; each succeeded, loading or failed
        // value is forwarded.
        result.addSource(dataResult) { result ->

            if (result.succeeded) {
                this.result.value = result
            }

            if (result.isLoading) {
                this.result.value = result
            }
            if (result.failed) {
                this.result.value = result
            }
        }
    }

    override fun clearObservers() {
        if (::dataResult.isInitialized) {
            result.removeSource(dataResult)
            result.value = DataResult()
        }
    }
}
