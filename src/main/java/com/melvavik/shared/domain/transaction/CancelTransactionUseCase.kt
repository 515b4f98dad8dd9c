/*
 * Cancels the current transaction through the transaction repository; execute takes no input and
 * returns no result.
 */
package com.melvavik.shared.domain.transaction

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.common.UseCase

open class CancelTransactionUseCase(private val repository: TransactionRepository) : UseCase<Unit, Unit>() {
    override fun execute(parameters: Unit) {
        repository.cancelTransaction()
    }
}
