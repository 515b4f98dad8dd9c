/*
 * Turns the transaction repository's listener on by calling startRepoListener with true;
 * StopTransactionListenerUseCase passes false.
 */
package com.melvavik.shared.domain.transaction

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.common.UseCase

open class StartTransactionListenerUseCase(private val repository: TransactionRepository) :
    UseCase<Unit, Unit>() {

    override fun execute(parameters: Unit) {
        return repository.startRepoListener(true)
    }
}
