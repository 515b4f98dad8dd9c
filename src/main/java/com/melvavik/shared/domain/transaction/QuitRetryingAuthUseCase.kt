/*
 * Forwards the String parameter to the repository's voidRejectTransaction and returns nothing; it
 * has no logic of its own.
 */
package com.melvavik.shared.domain.transaction

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.common.UseCase

class QuitRetryingAuthUseCase(private val repository: TransactionRepository) :
    UseCase<String, Unit>() {

    override fun execute(parameters: String) {
        repository.voidRejectTransaction(parameters)
    }
}
