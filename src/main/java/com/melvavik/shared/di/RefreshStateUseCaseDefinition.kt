/*
 * Koin definition that builds a RefreshStateUseCase from the OnoSDKRepository resolved in the
 * requesting scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.OnoSDKRepository
import com.melvavik.shared.domain.core.RefreshStateUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RefreshStateUseCaseDefinition : Function2<Scope, DefinitionParameters, RefreshStateUseCase> {
	/**
	 * Koin's get throws if no OnoSDKRepository is registered.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): RefreshStateUseCase = RefreshStateUseCase(scope.get<OnoSDKRepository>())
}
