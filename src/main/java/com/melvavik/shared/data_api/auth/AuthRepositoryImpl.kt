/*
 * Implements AuthRepository on top of AuthApiService. Each method sends its request, runs the
 * returned Call through the shared fetch extension to get an AuthResponse, and passes that to
 * AuthConverter to build the Auth object.
 */
package com.melvavik.shared.data_api.auth

import com.melvavik.shared.data.AuthRepository
import com.melvavik.shared.data.api.auth.Auth
import com.melvavik.shared.data.api.auth.AuthResponse
import com.melvavik.shared.data.api.auth.EmailAuthRequest
import com.melvavik.shared.data.api.auth.MobileAuthRequest
import com.melvavik.shared.data.api.auth.converter.AuthConverter
import com.melvavik.shared.extensions.fetch

class AuthRepositoryImpl(
    private val authApiService: AuthApiService
): AuthRepository {

    override fun authenticateWithEmail(request: EmailAuthRequest): Auth {
        val response: AuthResponse = authApiService.authenticateWithEmail(
            request
        ).fetch()
        // The same converter serves both login flows because both endpoints return the same
        // AuthResponse type.
        return AuthConverter.fromResponse(response)
    }

    override fun authenticateWithMobile(request: MobileAuthRequest): Auth {
        val response: AuthResponse = authApiService.authenticateWithMobile(
            request
        ).fetch()
        return AuthConverter.fromResponse(response)
    }
}
