/*
 * Retrofit interface for user login. Both methods POST to the same path and differ only in the
 * request body type, email or mobile, and each returns a Call of AuthResponse.
 */
package com.melvavik.shared.data_api.auth

import com.melvavik.shared.data.api.auth.AuthResponse
import com.melvavik.shared.data.api.auth.EmailAuthRequest
import com.melvavik.shared.data.api.auth.MobileAuthRequest

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApiService {

    @POST("/api/integration/v1/user/login")
    fun authenticateWithEmail(
        @Body body: EmailAuthRequest
    ): Call<AuthResponse>

    @POST("/api/integration/v1/user/login")
    fun authenticateWithMobile(
        @Body body: MobileAuthRequest
    ): Call<AuthResponse>

}
