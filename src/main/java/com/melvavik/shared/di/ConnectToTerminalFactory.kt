/*
 * Koin factory that builds a ConnectToTerminalUseCase, taking its one constructor dependency from
 * the resolving scope on every call.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.terminal.ConnectToTerminalUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConnectToTerminalFactory :
    (Scope, DefinitionParameters) -> ConnectToTerminalUseCase {
    /**
     * scope.get() infers the requested type from the constructor parameter and throws if the scope
     * has no matching definition.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ConnectToTerminalUseCase = ConnectToTerminalUseCase(scope.get())
}
