/*
 * Asks the terminal repository to stop its search; execute takes no input, returns nothing and
 * adds no logic of its own.
 */
package com.melvavik.shared.domain.terminal

import com.melvavik.shared.data.TerminalRepository
import com.melvavik.shared.domain.common.UseCase

open class StopTerminalSearchUseCase(private val repository: TerminalRepository) :
    UseCase<Unit, Unit>() {

    override fun execute(parameters: Unit) {
        return repository.stopSearch()
    }
}
