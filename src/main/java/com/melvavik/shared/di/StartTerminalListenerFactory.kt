/*
 * Koin factory that builds a StartTerminalListenerUseCase, taking its one constructor dependency
 * from the resolving scope on every call.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.terminal.StartTerminalListenerUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StartTerminalListenerFactory :
    (Scope, DefinitionParameters) -> StartTerminalListenerUseCase {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StartTerminalListenerUseCase = StartTerminalListenerUseCase(scope.get())
}
