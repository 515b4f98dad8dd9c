/*
 * Switches on the printing repository's printer status listener by passing true; it takes no
 * parameters and returns nothing.
 */
package com.melvavik.shared.domain.printing

import com.melvavik.shared.data.PrintingRepository
import com.melvavik.shared.domain.common.UseCase

open class StartPrintingListenerUseCase(
    private val repository: PrintingRepository
) : UseCase<Unit, Unit>() {

    override fun execute(parameters: Unit) {
        repository.setPrinterStatusListener(true)
    }
}
