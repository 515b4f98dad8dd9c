/*
 * Retrofit endpoints for card readers: a POST that asks the server to auto-allocate a reader, and
 * a GET that lists readers already allocated.
 */
package com.melvavik.shared.data_api.reader

import com.melvavik.shared.data.api.reader.AllocateReaderRequest
import com.melvavik.shared.data.api.reader.AllocatedReadersResponse
import com.melvavik.shared.data.api.reader.ReaderAllocatedResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ReaderApiService {
    @POST("/api/client/v1/readers/autoAllocate")
    fun autoAllocate(@Body request: AllocateReaderRequest): Call<ReaderAllocatedResponse>

    /**
     * The trailing slash is part of the path that Retrofit resolves against the base URL.
     */
    @GET("/api/client/v1/readers/allocated/")
    fun fetchAllocatedReaders(): Call<AllocatedReadersResponse>
}
