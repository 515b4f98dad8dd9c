/*
 * Hands out OkHttp client builders that install a TLS 1.2 socket factory on devices below API
 * level 22 (LOLLIPOP_MR1). okHttpClientBuilder makes a new builder and passes it through
 * enableTls12. On those older devices, enableTls12 builds a TLS 1.2 SSLContext around the
 * platform's default X509 trust manager and wraps its socket factory in Tls12SocketFactory.
 * Messages go both to Android's Log and to the app's Logger.
 */
package com.melvavik.ono.android.api

import android.os.Build
import android.util.Log

import com.melvavik.ono.android.logging.logger.AndroidHelper
import com.melvavik.ono.common.logging.Logger

import java.security.KeyStore

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.TlsVersion

object OnoOkHttpClientFactory {
    private fun errorLog(tag: String, message: String) {
        Log.e(tag, message)
        Logger.e(tag, message)
    }

    private fun log(tag: String, message: String) {
        Log.d(tag, message)
        Logger.d(tag, message)
    }

    private fun enableTls12(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        OnoOkHttpClientFactory.log("OnoSDK> OkHTTPClientFactory>", "EnableTsl12")

        // From API 22 up, the builder is returned unchanged.
        if (AndroidHelper.apiVersion < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                val sslContext = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName)
                // Null key managers mean no client certificate is offered; a null SecureRandom
                // lets the platform choose its default.
                sslContext.init(null, arrayOf(trustManager), null)
                val sslSocketFactory = sslContext.socketFactory

                builder.sslSocketFactory(Tls12SocketFactory(sslSocketFactory), trustManager)
                OnoOkHttpClientFactory.log("OnoSDK> OkHTTPClientFactory>", "Successfully enabled TLS v1.2 on OkHttp socket factory")

            } catch (e:Exception){
                // A failure is logged and not rethrown, so the builder keeps OkHttp's default
                // socket factory.
                OnoOkHttpClientFactory.errorLog("OnoSDK> OkHTTPClientFactory>", "Error while setting TLS 1.2 compatibility, $e")
            }
        }

        return builder
    }

    /**
     * Built on first use only. Passing a null KeyStore makes the factory load the system's default
     * trusted certificates, and first throws NoSuchElementException if no X509 manager is
     * returned.
     */
    private val trustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory
            .getInstance(TrustManagerFactory.getDefaultAlgorithm())

        factory.init(null as KeyStore?)

        factory.getTrustManagers()
            .first { it is X509TrustManager } as X509TrustManager
    }

    /**
     * Each call returns a new builder, so clients built from separate calls share no settings.
     */
    fun okHttpClientBuilder() = enableTls12(OkHttpClient.Builder())
}
