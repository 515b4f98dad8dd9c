/*
 * Connects to a terminal by handing the address and manufacturer from ConnectParam to the
 * repository. execute returns Unit, so it reports no outcome itself. PairToTerminalUseCase takes
 * the same parameters.
 */
package com.melvavik.shared.domain.terminal

import com.melvavik.shared.data.TerminalRepository
import com.melvavik.shared.data.terminal.params.ConnectParam
import com.melvavik.shared.domain.common.UseCase

class ConnectToTerminalUseCase(private val repository: TerminalRepository) : UseCase<ConnectParam, Unit>() {

    override fun execute(parameters: ConnectParam) {
        repository.connectToTerminal(parameters.address, parameters.manufacturer)
    }

}
