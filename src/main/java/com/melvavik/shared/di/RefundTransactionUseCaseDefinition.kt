/*
 * Koin definition that builds a RefundTransactionUseCase from the RefundRepository resolved in the
 * requesting scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.RefundRepository
import com.melvavik.shared.domain.refund.RefundTransactionUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RefundTransactionUseCaseDefinition : Function2<Scope, DefinitionParameters, RefundTransactionUseCase> {
	/**
	 * Definition parameters are ignored, so every resolution uses only the registered
	 * RefundRepository.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): RefundTransactionUseCase = RefundTransactionUseCase(scope.get<RefundRepository>())
}
