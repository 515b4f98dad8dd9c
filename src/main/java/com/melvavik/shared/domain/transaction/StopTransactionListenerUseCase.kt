/*
 * Turns the transaction repository's listener off by calling startRepoListener with false, undoing
 * StartTransactionListenerUseCase.
 */
package com.melvavik.shared.domain.transaction

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.common.UseCase

open class StopTransactionListenerUseCase(private val repository: TransactionRepository) :
    UseCase<Unit, Unit>() {

    override fun execute(parameters: Unit) {
        return repository.startRepoListener(false)
    }
}
