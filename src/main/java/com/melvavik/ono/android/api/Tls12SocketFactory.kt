// Written against OkHttp 3; OkHttp 4 keeps these calls as deprecated accessors.
@file:Suppress("DEPRECATION_ERROR", "DEPRECATION")

package com.melvavik.ono.android.api

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import okhttp3.TlsVersion

/**
 * Wraps another SSLSocketFactory and returns its sockets with TLS 1.2 added to their enabled
 * protocols, while cipher suites and connection arguments pass straight through to the delegate.
 */
internal class Tls12SocketFactory(
    private val delegate: SSLSocketFactory
) : SSLSocketFactory() {

    /**
     * Appends the TLS 1.2 protocol name to the socket's current enabled list and returns the same
     * instance; JSSE rejects the assignment with IllegalArgumentException if the socket does not
     * support that protocol.
     */
    private fun patchForTls12(
        sslSocket: SSLSocket
    ): SSLSocket {
        // patch the given SSLSocket instance for TLS 1.2
        val enabledProtocols = sslSocket.enabledProtocols
        sslSocket.enabledProtocols = enabledProtocols.plus(TlsVersion.TLS_1_2.javaName())
        return sslSocket
    }

    /**
     * Only SSLSockets are changed; a plain Socket from the delegate is returned untouched.
     */
    private fun patchForTls12(
        socket: Socket
    ): Socket = if (socket is SSLSocket) patchForTls12(socket) else socket

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    /**
     * Every createSocket overload, including this one that layers TLS over an existing socket,
     * delegates first and then patches the result.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        delegate.createSocket(s, host, port, autoClose).let { patchForTls12(it) }

    override fun createSocket(host: String, port: Int): Socket =
        delegate.createSocket(host, port).let { patchForTls12(it) }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        delegate.createSocket(host, port, localHost, localPort).let { patchForTls12(it) }

    override fun createSocket(host: InetAddress, port: Int): Socket =
        delegate.createSocket(host, port).let { patchForTls12(it) }

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        localPort: Int
    ): Socket = delegate.createSocket(address, port, localAddress, localPort).let { patchForTls12(it) }

}
