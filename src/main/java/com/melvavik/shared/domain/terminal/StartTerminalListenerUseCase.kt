/*
 * Turns the terminal repository's listener on by calling setTerminalRepoListener with true;
 * execute takes no input and returns nothing.
 */
package com.melvavik.shared.domain.terminal

import com.melvavik.shared.data.TerminalRepository
import com.melvavik.shared.domain.common.UseCase

open class StartTerminalListenerUseCase(private val repository: TerminalRepository) :
    UseCase<Unit, Unit>() {

    override fun execute(parameters: Unit) {
        return repository.setTerminalRepoListener(true)
    }
}
