/*
 * Koin factory that builds a SaveAppTokenUseCase from the one dependency it fetches out of the
 * given scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.core.SaveAppTokenUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SaveAppTokenFactory :
    (Scope, DefinitionParameters) -> SaveAppTokenUseCase {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SaveAppTokenUseCase = SaveAppTokenUseCase(scope.get())
}
