package com.melvavik.shared.di

import com.melvavik.shared.domain.transaction.GetTransactionUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GetTransactionFactory :
    (Scope, DefinitionParameters) -> GetTransactionUseCase {
    /**
     * The `parameters` argument is unused, so no runtime arguments reach this use case.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetTransactionUseCase = GetTransactionUseCase(scope.get())
}
