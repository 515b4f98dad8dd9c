/*
 * Relays the repository's connected-terminal stream through the inherited mediator result. execute
 * adds the repository's LiveData as a source and forwards each non-null DataResult that is
 * succeeded, loading or failed. clearObservers removes that source and resets result to an empty
 * DataResult, doing nothing if execute never ran.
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

class GetConnectedTerminalUseCase(private val repository: TerminalRepository) : MediatorUseCase<Unit, Terminal>() {

    lateinit var dataResult: LiveData<DataResult<Terminal>>

    override fun execute(parameters: Unit) {

        // Its return value is discarded; only the LiveData from the next call is stored and
        // observed.
        repository.getConnectedTerminal()

        dataResult = repository.getConnectedTerminal()

        result.addSource(dataResult) { result ->
            result?.let {
                if (it.succeeded) {
                    this.result.value = result
                }

                if (it.isLoading) {
                    this.result.value = result
                }
                if (it.failed) {
                    this.result.value = result
                }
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
