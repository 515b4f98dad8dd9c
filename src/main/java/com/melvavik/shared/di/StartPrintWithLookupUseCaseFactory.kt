/*
 * Builds a StartPrintWithLookupUseCase as a Koin definition function, resolving both printing and
 * transaction repositories from the calling scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.PrintingRepository
import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.printing.StartPrintWithLookupUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StartPrintWithLookupUseCaseFactory :
    Function2<Scope, DefinitionParameters, StartPrintWithLookupUseCase> {
    /**
     * Each call creates a new instance, and the gets follow constructor order: the printing
     * repository first, then the transaction repository.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StartPrintWithLookupUseCase = StartPrintWithLookupUseCase(
        scope.get<PrintingRepository>(),
        scope.get<TransactionRepository>(),
    )
}
