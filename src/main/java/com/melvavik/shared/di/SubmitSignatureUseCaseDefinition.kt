/*
 * Koin definition that builds a SubmitSignatureUseCase from the TransactionRepository resolved in
 * the requesting scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.transaction.SubmitSignatureUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SubmitSignatureUseCaseDefinition : Function2<Scope, DefinitionParameters, SubmitSignatureUseCase> {
	/**
	 * Koin's get throws if no TransactionRepository definition is registered.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): SubmitSignatureUseCase = SubmitSignatureUseCase(scope.get<TransactionRepository>())
}
