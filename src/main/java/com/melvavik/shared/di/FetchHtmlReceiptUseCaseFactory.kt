/*
 * Builds a FetchHtmlReceiptUseCase as a Koin definition function, with its TransactionRepository
 * resolved from the calling scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.transaction.FetchHtmlReceiptUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FetchHtmlReceiptUseCaseFactory :
    Function2<Scope, DefinitionParameters, FetchHtmlReceiptUseCase> {
    /**
     * Each call creates a new instance; if the scope cannot resolve the repository, Koin's get
     * throws.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FetchHtmlReceiptUseCase = FetchHtmlReceiptUseCase(
        scope.get<TransactionRepository>(),
    )
}
