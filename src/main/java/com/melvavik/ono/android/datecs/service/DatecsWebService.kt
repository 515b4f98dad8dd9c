/*
 * Retrofit interface that sends a POST or GET to a full URL given on each call, with
 * caller-supplied headers, and returns the response body as a String Call.
 */
package com.melvavik.ono.android.datecs.service

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

interface DatecsWebService {

    @POST
    fun performPost(@Url url: String, @HeaderMap headers: Map<String, String>, @Body body: String): Call<String>

    @GET
    fun performGet(@Url url: String, @HeaderMap headers: Map<String, String>): Call<String>
}
