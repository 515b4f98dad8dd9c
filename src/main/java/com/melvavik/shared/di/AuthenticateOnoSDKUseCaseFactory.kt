/*
 * Builds an AuthenticateOnoSDKUseCase as a Koin definition function, resolving preference storage
 * and the SDK repository from the calling scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.OnoSDKRepository
import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.core.AuthenticateOnoSDKUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AuthenticateOnoSDKUseCaseFactory :
    Function2<Scope, DefinitionParameters, AuthenticateOnoSDKUseCase> {
    /**
     * Each call creates a new use case, and the two gets run in constructor parameter order.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AuthenticateOnoSDKUseCase = AuthenticateOnoSDKUseCase(
        scope.get<PreferenceStorage>(),
        scope.get<OnoSDKRepository>(),
    )
}
