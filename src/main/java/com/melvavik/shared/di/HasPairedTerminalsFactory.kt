/*
 * Koin factory that builds a HasPairedTerminalsUseCase, taking its one constructor dependency from
 * the resolving scope on every call.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.terminal.HasPairedTerminalsUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HasPairedTerminalsFactory :
    (Scope, DefinitionParameters) -> HasPairedTerminalsUseCase {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): HasPairedTerminalsUseCase = HasPairedTerminalsUseCase(scope.get())
}
