/*
 * Wraps the default TLS context's socket factory. Each createSocket overload forwards to the
 * delegate and passes the result through enableTls, so the protocol choice is made in one place.
 * UrlChecker sets a new instance on each HTTPS connection.
 */
package app.scanner

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Socket factory for HTTPS connections that enables TLS 1.2 (and 1.3 where the platform has it)
 * on every socket it creates, also on older devices where it is off by default.
 */
class TlsSocketFactory : SSLSocketFactory() {
    /**
     * Passing nulls to init uses the platform's default key managers, trust managers and random
     * source.
     */
    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket = enableTls(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket = enableTls(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        enableTls(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket = enableTls(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        enableTls(delegate.createSocket(address, port, localAddress, localPort))

    private fun enableTls(socket: Socket): Socket {
        // Sockets that are not SSLSocket are returned unchanged.
        if (socket is SSLSocket)
            // Keeps only the supported versions named here, so supported [TLSv1, TLSv1.1, TLSv1.2]
            // becomes [TLSv1.2]; if neither is supported, no protocol is left enabled.
            socket.enabledProtocols = socket.supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
        return socket
    }
}
