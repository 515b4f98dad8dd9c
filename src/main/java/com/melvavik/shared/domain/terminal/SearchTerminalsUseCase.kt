/*
 * Runs a terminal search through the repository and relays its results through the inherited
 * mediator result. execute stores the repository's LiveData and adds it as a source, forwarding
 * each succeeded, loading or failed DataResult. clearObservers removes that source and resets
 * result to an empty DataResult, and does nothing if execute never ran.
 */
package com.melvavik.shared.domain.terminal

import androidx.lifecycle.LiveData
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.shared.data.TerminalRepository
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.failed
import com.melvavik.shared.data.result.succeeded
import com.melvavik.shared.data.result.isLoading
import com.melvavik.shared.domain.common.MediatorUseCase

class SearchTerminalsUseCase(private val repository: TerminalRepository) : MediatorUseCase<Unit, List<Terminal>>() {

    lateinit var dataResult: LiveData<DataResult<List<Terminal>>>

    override fun execute(parameters: Unit) {

        dataResult = repository.searchTerminals()

        result.addSource(dataResult) { result ->

            if (result.succeeded) {
                this.result.value = result
            }

            if (result.isLoading) {
                this.result.value = result
            }
            if (result.failed) {
                this.result.value = result
            }
        }
    }

    override fun clearObservers() {
        if (::dataResult.isInitialized) {
            result.removeSource(dataResult)
            result.value = DataResult()
        }
    }
}
