/*
 * Response envelope carrying one flag telling whether the terminal was allocated.
 */
package com.melvavik.shared.data.api.reader

import com.melvavik.shared.data.api.BaseResponse

class ReaderAllocatedResponse(val data: AllocatedData) : BaseResponse() {

    data class AllocatedData(
        val terminalAllocated: Boolean
    )
}
