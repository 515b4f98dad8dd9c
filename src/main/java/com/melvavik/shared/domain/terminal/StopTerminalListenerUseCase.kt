/*
 * Turns the terminal repository's listener off by calling setTerminalRepoListener with false, the
 * counterpart of StartTerminalListenerUseCase.
 */
package com.melvavik.shared.domain.terminal

import com.melvavik.shared.data.TerminalRepository
import com.melvavik.shared.domain.common.UseCase

open class StopTerminalListenerUseCase(private val repository: TerminalRepository) :
    UseCase<Unit, Unit>() {

    override fun execute(parameters: Unit) {
        return repository.setTerminalRepoListener(false)
    }
}
