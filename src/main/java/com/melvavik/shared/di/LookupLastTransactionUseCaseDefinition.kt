/*
 * Koin definition that builds a LookupLastTransactionUseCase from the TransactionRepository
 * resolved in the requesting scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.transaction.LookupLastTransactionUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LookupLastTransactionUseCaseDefinition : Function2<Scope, DefinitionParameters, LookupLastTransactionUseCase> {
	/**
	 * Like the other transaction definitions, it depends only on TransactionRepository.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): LookupLastTransactionUseCase = LookupLastTransactionUseCase(scope.get<TransactionRepository>())
}
