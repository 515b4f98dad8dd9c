/*
 * Wires Retrofit-based API services into Koin. The Retrofit instance is a single: it is built on
 * first use from an OkHttpClient and the environment name held in PreferenceStorage. Every API
 * service factory then creates its proxy from that one Retrofit. So the base URL and client chosen
 * at that moment apply to every later service lookup in the same container.
 */
package com.melvavik.shared.di

import com.google.gson.GsonBuilder
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.shared.data.api.ApiConstants
import com.melvavik.shared.data.api.interceptors.AuthInterceptor
import com.melvavik.shared.data.api.interceptors.LoggingInterceptor
import com.melvavik.shared.data.api.interceptors.TimberLoggingInterceptor
import com.melvavik.shared.data.api.serializers.BooleanDeserializer
import com.melvavik.shared.data.api.serializers.SensitiveStringDeserializer
import com.melvavik.shared.data.enums.Environment
import com.melvavik.shared.data.extensions.mapEnvToUrl
import com.melvavik.shared.data_api.auth.AuthApiService
import com.melvavik.shared.data_api.reader.ReaderApiService
import com.melvavik.shared.data_api.refund.RefundApiService
import com.melvavik.shared.data_api.tracking.TrackingApiService
import com.melvavik.shared.data_api.transaction.TransactionApiService
import com.melvavik.shared.data_prefs.PreferenceStorage
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Module for providing retrofit with the required dependencies
 */
val networkModule = module {
    factory {
        AuthInterceptor(get())
    }
    // Both logging interceptors are passed as null here, so this client carries only the
    // Content-Type and auth interceptors.
    factory {
        provideOkHttpClient(get(), null, null)
    }
    factory {
        provideAuthApi(get())
    }
    factory {
        provideTrackingApi(get())
    }
    factory {
        provideReaderApi(get())
    }
    factory {
        provideRefundApi(get())
    }
    factory {
        provideTransactionApi(get())
    }
    // As a single, this is built once, so changing the stored environment afterwards does not
    // change the base URL within the same Koin container.
    single {
        provideRetrofit(get(), get())
    }
}

fun provideAuthApi(retrofit: Retrofit): AuthApiService =
    retrofit.create(AuthApiService::class.java)

fun provideReaderApi(retrofit: Retrofit): ReaderApiService =
    retrofit.create(ReaderApiService::class.java)

fun provideTransactionApi(retrofit: Retrofit): TransactionApiService =
    retrofit.create(TransactionApiService::class.java)

fun provideRefundApi(retrofit: Retrofit): RefundApiService =
    retrofit.create(RefundApiService::class.java)

/**
 * The logging interceptors are optional and, when given, are attached after the auth interceptor.
 */
fun provideOkHttpClient(
    authInterceptor: AuthInterceptor,
    loggingInterceptor: LoggingInterceptor?,
    timberLoggingInterceptor: TimberLoggingInterceptor?
): OkHttpClient {
    val okHttpClientBuilder =
        OkHttpClient().newBuilder()
            .connectTimeout(ApiConstants.CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(ApiConstants.READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(ApiConstants.WRITE_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val original = chain.request()
                // The rebuilt request keeps the original method and body, so only the Content-Type
                // header changes; header() replaces any value already set.
                val request = original.newBuilder().apply {
                    header("Content-Type", "application/json")
                    method(original.method, original.body)
                }
                // Application interceptors run in the order they were added, so the auth
                // interceptor sees the request after Content-Type is set.
                chain.proceed(request.build())
            }
            .addInterceptor(authInterceptor)


    // Logging interceptors added here run after auth, so they see the authenticated request.
    loggingInterceptor?.let { okHttpClientBuilder.addInterceptor(loggingInterceptor) }
    timberLoggingInterceptor?.let { okHttpClientBuilder.addInterceptor(timberLoggingInterceptor) }
    return okHttpClientBuilder.build()

}

fun provideRetrofit(
    okHttpClient: OkHttpClient,
    preferenceStorage: PreferenceStorage
): Retrofit {

    // A blank stored value falls back to PRODUCTION. A non-blank value must match an Environment
    // constant name exactly, or valueOf throws IllegalArgumentException.
    val environment = preferenceStorage.environment.let {
        if (it.isNotBlank()) {
            Environment.valueOf(it)
        } else {
            Environment.PRODUCTION
        }
    }

    return Retrofit.Builder()
        .baseUrl(environment.mapEnvToUrl())
        .client(okHttpClient)
        .addConverterFactory(provideConverterFactory())
        .build()
}

fun provideConverterFactory(): GsonConverterFactory {
    // Boolean::class.javaObjectType is java.lang.Boolean, so the custom deserializer is bound to
    // the boxed type.
    val gsonBuilder = GsonBuilder()
        .registerTypeAdapter(Boolean::class.javaObjectType, BooleanDeserializer())
        .registerTypeAdapter(SensitiveString::class.java, SensitiveStringDeserializer())

    return GsonConverterFactory.create(gsonBuilder.create())
}

/**
 * Like the other service providers, this uses the shared Retrofit, so it gets the same base URL
 * and client.
 */
fun provideTrackingApi(retrofit: Retrofit): TrackingApiService =
    retrofit.create(TrackingApiService::class.java)
