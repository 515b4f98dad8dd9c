/*
 * Pairs with a terminal by passing the address and manufacturer from ConnectParam to the
 * repository. It takes the same parameters as ConnectToTerminalUseCase and returns nothing.
 */
package com.melvavik.shared.domain.terminal

import com.melvavik.shared.data.TerminalRepository
import com.melvavik.shared.data.terminal.params.ConnectParam
import com.melvavik.shared.domain.common.UseCase

class PairToTerminalUseCase(private val repository: TerminalRepository) : UseCase<ConnectParam, Unit>() {

    override fun execute(parameters: ConnectParam) {
        repository.pairToTerminal(parameters.address, parameters.manufacturer)
    }

}
