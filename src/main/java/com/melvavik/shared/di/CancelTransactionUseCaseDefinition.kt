/*
 * Koin definition that builds a CancelTransactionUseCase from the scope's TransactionRepository,
 * with the definition parameters left unused.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.transaction.CancelTransactionUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CancelTransactionUseCaseDefinition : Function2<Scope, DefinitionParameters, CancelTransactionUseCase> {
	/**
	 * The registration decides whether this runs once or on each lookup.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): CancelTransactionUseCase = CancelTransactionUseCase(scope.get<TransactionRepository>())
}
