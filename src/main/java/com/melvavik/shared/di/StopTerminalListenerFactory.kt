/*
 * Koin factory that builds a StopTerminalListenerUseCase, taking its one constructor dependency
 * from the resolving scope on every call.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.terminal.StopTerminalListenerUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StopTerminalListenerFactory :
    (Scope, DefinitionParameters) -> StopTerminalListenerUseCase {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StopTerminalListenerUseCase = StopTerminalListenerUseCase(scope.get())
}
