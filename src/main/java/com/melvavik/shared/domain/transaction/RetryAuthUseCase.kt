/*
 * Forwards the String parameter to the repository's retryTransactionAuth; the repository carries
 * out the retry, and nothing is returned.
 */
package com.melvavik.shared.domain.transaction

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.common.UseCase

class RetryAuthUseCase(private val repository: TransactionRepository) : UseCase<String, Unit>() {

    override fun execute(parameters: String) {
        repository.retryTransactionAuth(parameters)
    }
}
