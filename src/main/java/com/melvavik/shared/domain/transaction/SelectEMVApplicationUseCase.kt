/*
 * Passes the Int parameter straight to the repository's selectEMVApplication; the use case adds no
 * state or logic of its own.
 */
package com.melvavik.shared.domain.transaction

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.common.UseCase

open class SelectEMVApplicationUseCase(private val repository: TransactionRepository) :
    UseCase<Int, Unit>() {

    override fun execute(parameters: Int) {
        return repository.selectEMVApplication(parameters)
    }
}
