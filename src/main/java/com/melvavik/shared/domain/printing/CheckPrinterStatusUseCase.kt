/*
 * Asks the printing repository for the printer status and relays it through result. execute
 * attaches the repository's stream as a source of result and keeps it in dataResult, so that
 * clearObservers can detach it later and reset result to an empty DataResult.
 */
package com.melvavik.shared.domain.printing

import androidx.lifecycle.LiveData
import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus
import com.melvavik.shared.data.PrintingRepository
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.failed
import com.melvavik.shared.data.result.succeeded
import com.melvavik.shared.data.result.isLoading
import com.melvavik.shared.domain.common.MediatorUseCase

class CheckPrinterStatusUseCase(
    private val repository: PrintingRepository
) : MediatorUseCase<Unit, OnoPrinterStatus>() {

    lateinit var dataResult: LiveData<DataResult<OnoPrinterStatus>>

    override fun clearObservers() {
        // Before the first execute there is no source to detach, and reading the lateinit field
        // would throw.
        if (::dataResult.isInitialized) {
            result.removeSource(dataResult)
            result.value = DataResult()
        }
    }

    override fun execute(parameters: Unit) {
        val dataResult = repository.checkPrinterStatus()
        // Only succeeded, loading or failed values are forwarded; a value in none of these states
        // leaves result unchanged.
        result.addSource(dataResult) {
            if (it.succeeded) {
                result.value = it
            }

            if (it.isLoading) {
                result.value = it
            }

            if (it.failed) {
                result.value = it
            }
        }

        this.dataResult = dataResult
    }
}
