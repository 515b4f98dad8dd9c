/*
 * Forwards the String parameter to the repository's submitSignature and returns nothing; the
 * String is neither checked nor transformed here.
 */
package com.melvavik.shared.domain.transaction

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.common.UseCase

open class SubmitSignatureUseCase(private val repository: TransactionRepository) :
    UseCase<String, Unit>() {

    override fun execute(parameters: String) {
        repository.submitSignature(parameters)
    }
}
