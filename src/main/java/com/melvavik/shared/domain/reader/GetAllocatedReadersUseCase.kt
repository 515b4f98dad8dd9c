/*
 * Logs an info message and returns the reader repository's list of allocated readers unchanged;
 * the Unit parameter means callers supply nothing to select them.
 */
package com.melvavik.shared.domain.reader

import com.melvavik.shared.data.ReaderRepository
import com.melvavik.shared.data.api.reader.Reader
import com.melvavik.shared.domain.common.UseCase
import com.melvavik.shared.extensions.TAG
import timber.log.Timber

class GetAllocatedReadersUseCase(private val repository: ReaderRepository) : UseCase<Unit, List<Reader>>() {

    override fun execute(parameters: Unit): List<Reader> {
        Timber.tag(TAG()).i("getting allocated readers")
        return repository.getAllocatedReaders()
    }

}
