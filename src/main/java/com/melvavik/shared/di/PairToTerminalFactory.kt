/*
 * Koin factory that constructs a PairToTerminalUseCase, resolving its single constructor
 * dependency from the Koin scope supplied at creation.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.terminal.PairToTerminalUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PairToTerminalFactory :
    (Scope, DefinitionParameters) -> PairToTerminalUseCase {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PairToTerminalUseCase = PairToTerminalUseCase(scope.get())
}
