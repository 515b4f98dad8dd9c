/*
 * Returns the terminal repository's hasPairedDevice answer as is; this use case starts no search
 * or connection.
 */
package com.melvavik.shared.domain.terminal

import com.melvavik.shared.data.TerminalRepository
import com.melvavik.shared.domain.common.UseCase

class HasPairedTerminalsUseCase(private val repository: TerminalRepository) : UseCase<Unit, Boolean>() {

    override fun execute(parameters: Unit): Boolean {
        return repository.hasPairedDevice()
    }

}
