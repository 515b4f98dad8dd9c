/*
 * Implements ReaderRepository on top of ReaderApiService, running each Call through the shared
 * fetch extension before reading the result.
 */
package com.melvavik.shared.data_api.reader

import com.melvavik.shared.data.ReaderRepository
import com.melvavik.shared.data.api.reader.AllocateReaderRequest
import com.melvavik.shared.data.api.reader.AllocatedReadersResponse
import com.melvavik.shared.data.api.reader.Reader
import com.melvavik.shared.data.api.reader.converter.ReaderConverter
import com.melvavik.shared.extensions.fetch

class ReaderRepositoryImpl(
    private val readerApiService: ReaderApiService
) : ReaderRepository {

    override fun autoAllocateReader(request: AllocateReaderRequest): Boolean {
        val readerAllocatedResponse = readerApiService
            .autoAllocate(request)
            .fetch()
        // Only the terminalAllocated flag is kept and the rest of the response is dropped, so
        // callers learn whether allocation succeeded but get no reader details.
        return readerAllocatedResponse.data.terminalAllocated
    }

    override fun getAllocatedReaders(): List<Reader> {
        val allocatedReadersResponse: AllocatedReadersResponse = readerApiService
            .fetchAllocatedReaders()
            .fetch()
        // ReaderConverter turns the response wrapper into the list of Reader objects.
        return ReaderConverter.fromResponse(allocatedReadersResponse)
    }
}
