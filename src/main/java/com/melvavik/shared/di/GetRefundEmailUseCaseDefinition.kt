/*
 * Koin definition that builds a GetRefundEmailUseCase on top of the PreferenceStorage resolved
 * from the scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.refund.GetRefundEmailUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GetRefundEmailUseCaseDefinition : Function2<Scope, DefinitionParameters, GetRefundEmailUseCase> {
	/**
	 * The use case gets the PreferenceStorage instance that Koin resolves for this scope.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): GetRefundEmailUseCase = GetRefundEmailUseCase(scope.get<PreferenceStorage>())
}
