/*
 * Switches off the printing repository's printer status listener by passing false, the counterpart
 * of the start listener use case.
 */
package com.melvavik.shared.domain.printing

import com.melvavik.shared.data.PrintingRepository
import com.melvavik.shared.domain.common.UseCase

open class StopPrintingListenerUseCase(
    private val repository: PrintingRepository
) : UseCase<Unit, Unit>() {

    override fun execute(parameters: Unit) {
        repository.setPrinterStatusListener(false)
    }
}
