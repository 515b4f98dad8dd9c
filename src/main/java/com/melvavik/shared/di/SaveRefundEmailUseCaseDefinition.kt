/*
 * Koin definition that builds a SaveRefundEmailUseCase on the PreferenceStorage resolved from the
 * scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.refund.SaveRefundEmailUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SaveRefundEmailUseCaseDefinition : Function2<Scope, DefinitionParameters, SaveRefundEmailUseCase> {
	/**
	 * It resolves the same PreferenceStorage type that GetRefundEmailUseCase is built with.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): SaveRefundEmailUseCase = SaveRefundEmailUseCase(scope.get<PreferenceStorage>())
}
