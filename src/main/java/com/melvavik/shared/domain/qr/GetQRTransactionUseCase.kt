/*
 * Exposes the repository's QR transaction stream through the inherited mediator result. execute
 * stores the repository's LiveData and adds it as a source, forwarding each non-null DataResult
 * that is succeeded, loading or failed. clearObservers removes that source only if execute has
 * run, and leaves the last value in result in place.
 */
package com.melvavik.shared.domain.qr

import androidx.lifecycle.LiveData
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.shared.data.QRTransactionRepository
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.failed
import com.melvavik.shared.data.result.succeeded
import com.melvavik.shared.data.result.isLoading
import com.melvavik.shared.domain.common.MediatorUseCase

class GetQRTransactionUseCase(private val repository: QRTransactionRepository) : MediatorUseCase<Unit, QRTransaction>() {

    /**
     * Kept so that clearObservers removes the same LiveData that execute added.
     */
    lateinit var dataResult: LiveData<DataResult<QRTransaction>>

    override fun execute(parameters: Unit) {

        dataResult = repository.getQRTransaction()

        result.addSource(dataResult) { result ->

            if (result == null) {
                // Null emissions are dropped, so observers keep seeing the previous value.
                return@addSource
            } else {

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
    }

    override fun clearObservers() {
        if (::dataResult.isInitialized) {
            result.removeSource(dataResult)
        }
    }
}
