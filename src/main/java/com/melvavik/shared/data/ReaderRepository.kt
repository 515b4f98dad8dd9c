/*
 * Declares reader allocation, with a Boolean from autoAllocateReader and a plain List of allocated
 * readers.
 */
package com.melvavik.shared.data

import com.melvavik.shared.data.api.reader.AllocateReaderRequest
import com.melvavik.shared.data.api.reader.Reader

interface ReaderRepository {
	fun autoAllocateReader(allocateRequest: AllocateReaderRequest): Boolean
	fun getAllocatedReaders(): List<Reader>
}
