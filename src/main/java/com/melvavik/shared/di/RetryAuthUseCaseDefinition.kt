/*
 * Koin definition that builds a RetryAuthUseCase from the TransactionRepository resolved in the
 * requesting scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.transaction.RetryAuthUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RetryAuthUseCaseDefinition : Function2<Scope, DefinitionParameters, RetryAuthUseCase> {
	/**
	 * Definition parameters are not read, so lookups need not pass any.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): RetryAuthUseCase = RetryAuthUseCase(scope.get<TransactionRepository>())
}
