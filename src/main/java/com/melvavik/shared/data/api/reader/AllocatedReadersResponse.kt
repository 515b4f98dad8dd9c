/*
 * Response envelope listing readers as plain strings; the list is nullable and may be absent.
 */
package com.melvavik.shared.data.api.reader

import com.melvavik.shared.data.api.BaseResponse

class AllocatedReadersResponse(
    val data: ReadersData
) : BaseResponse() {

    data class ReadersData(
        val readers: List<ReaderData>?
    )

    data class ReaderData(
        val manufacturer: String,
        val model: String,
        val serialNumber: String
    )
}
