/*
 * Koin definition that builds a QuitRetryingAuthUseCase from the TransactionRepository resolved in
 * the requesting scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.transaction.QuitRetryingAuthUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object QuitRetryingAuthUseCaseDefinition : Function2<Scope, DefinitionParameters, QuitRetryingAuthUseCase> {
	/**
	 * The parameters argument exists only to match the Koin definition signature.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): QuitRetryingAuthUseCase = QuitRetryingAuthUseCase(scope.get<TransactionRepository>())
}
