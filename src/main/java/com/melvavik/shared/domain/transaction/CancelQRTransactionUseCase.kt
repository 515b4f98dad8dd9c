/*
 * Cancels the current QR transaction through the QR transaction repository; execute takes no input
 * and returns nothing.
 */
package com.melvavik.shared.domain.transaction

import com.melvavik.shared.data.QRTransactionRepository
import com.melvavik.shared.domain.common.UseCase

open class CancelQRTransactionUseCase(private val repository: QRTransactionRepository) : UseCase<Unit, Unit>() {
    override fun execute(parameters: Unit) {
        repository.cancelTransaction()
    }
}
