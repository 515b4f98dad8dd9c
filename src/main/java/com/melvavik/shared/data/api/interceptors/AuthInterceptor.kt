/*
 * Adds authentication headers to each outgoing OkHttp request from the token and secret held in
 * PreferenceStorage, which are read again on every call so that later changes apply to the next
 * request.
 */
package com.melvavik.shared.data.api.interceptors

import com.melvavik.shared.data_prefs.PreferenceStorage
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val preferenceStorage: PreferenceStorage) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val apiToken = preferenceStorage.apiToken
        val secret = preferenceStorage.secret
        // The secret pair takes precedence: when both values are present only the SDK-Integration
        // headers are sent, never X-Auth-Token.
        if (!secret.isBlank() && apiToken.isNotBlank()) {
            request = request.newBuilder()
                .addHeader("SDK-Integration-Secret", secret)
                .addHeader("SDK-Integration-Token", apiToken)
                .build()
        } else if (apiToken.isNotBlank()) {
            request = request.newBuilder()
                .addHeader("X-Auth-Token", apiToken)
                .build()
        }
        return chain.proceed(request)
    }

}
