/*
 * Builds a CheckPrinterStatusUseCase as a Koin definition function, taking its PrintingRepository
 * from the calling scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.PrintingRepository
import com.melvavik.shared.domain.printing.CheckPrinterStatusUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CheckPrinterStatusUseCaseFactory :
    Function2<Scope, DefinitionParameters, CheckPrinterStatusUseCase> {
    /**
     * Each call creates a new instance, and the repository comes from whatever scope Koin passes
     * in.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CheckPrinterStatusUseCase = CheckPrinterStatusUseCase(
        scope.get<PrintingRepository>(),
    )
}
