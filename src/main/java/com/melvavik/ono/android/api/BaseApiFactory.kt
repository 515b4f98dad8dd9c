package com.melvavik.ono.android.api

import com.melvavik.ono.android.api.interceptors.HttpInterceptor
import com.melvavik.ono.android.api.interceptors.HttpLoggingInterceptor

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class BaseApiFactory<I> (val clazz: Class<I>,
                    interceptorTag: String) {

    companion object {
    }

    internal val interceptor = HttpInterceptor(clazz)
    private val httpClient: OkHttpClient

    init {

        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.interceptorTag = interceptorTag

        val httpBuilder = OnoOkHttpClientFactory.okHttpClientBuilder()

        // The call timeout of 65 s bounds the whole call, five seconds above each 60 s phase
        // limit.
        httpBuilder
            .addInterceptor(interceptor)
            .callTimeout(65, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
        // It is added after the HttpInterceptor, so it sees requests as that interceptor changed
        // them, and sees responses before that interceptor handles them.
        httpBuilder.addInterceptor(loggingInterceptor)

        httpClient = httpBuilder.build()
    }


    private fun makeAdapter(client: OkHttpClient, baseURL: String): I {
        val builder = Retrofit.Builder()
        builder
            .client(client)
            .baseUrl(baseURL)
            .addConverterFactory(GsonConverterFactory.create(ApiBodyBuilder.gson(revealSensitiveContent = true)))
        return builder.build().create(clazz)
    }


    fun createApi(baseURL: String): I {
        return makeAdapter(httpClient, baseURL)
    }

}
