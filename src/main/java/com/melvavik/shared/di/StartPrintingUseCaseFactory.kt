/*
 * Builds a StartPrintingUseCase as a Koin definition function, taking its PrintingRepository from
 * the calling scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.PrintingRepository
import com.melvavik.shared.domain.printing.StartPrintingUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StartPrintingUseCaseFactory :
    Function2<Scope, DefinitionParameters, StartPrintingUseCase> {
    /**
     * Each call creates a new instance, and the repository comes from the scope Koin passes in.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StartPrintingUseCase = StartPrintingUseCase(
        scope.get<PrintingRepository>(),
    )
}
