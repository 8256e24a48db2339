/*
 * Forces TLS 1.2 onto OkHttp connections on Android API levels 16 through 20. The builder
 * extension first creates a TLSv1.2 SSLContext that uses the platform's default trust managers. It
 * then wraps that context's socket factory in Tls12SocketFactory and limits the builder to a TLS
 * 1.2 spec, then COMPATIBLE_TLS, then cleartext. The wrapper hands every socket creation to the
 * wrapped factory and, on the same API levels, narrows each resulting SSLSocket to TLS 1.1 and
 * 1.2. On any other API level the builder is returned unchanged.
 */
package de.dallera.app.tasks.nextgeneration

import android.os.Build
import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

fun OkHttpClient.Builder.enableTls12OnPreLollipop() : OkHttpClient.Builder {

    // SDK 16: Jelly Bean
    // SDK 21  SDK Version of Lolli Pop
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        try {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory load the system's default trusted certificates.
            tmf.init(null as KeyStore?)
            val sc = SSLContext.getInstance("TLSv1.2")
            sc.init(null, tmf.trustManagers, SecureRandom())

            // The cast assumes the first trust manager is an X509TrustManager; if it is not, the
            // exception is thrown before sslSocketFactory runs and ends up in the catch below.
            sslSocketFactory(Tls12SocketFactory(sc.socketFactory), tmf.trustManagers[0] as X509TrustManager)

            val modernTlsSpec = ConnectionSpec.MODERN_TLS
            // Keeps the cipher suites of MODERN_TLS but allows TLS 1.2 as the only protocol
            // version.
            val tls12Spec = ConnectionSpec.Builder(modernTlsSpec)
                .tlsVersions(TlsVersion.TLS_1_2)
                .build()
            // The list order is OkHttp's fallback order: the TLS 1.2 spec first, then
            // COMPATIBLE_TLS, then unencrypted CLEARTEXT.
            val specs: ArrayList<ConnectionSpec> = ArrayList<ConnectionSpec>()
            specs.add(tls12Spec)
            specs.add(ConnectionSpec.COMPATIBLE_TLS)
            specs.add(ConnectionSpec.CLEARTEXT)
            connectionSpecs(specs)
        } catch (exc: Exception) {
            // Failures are only logged, and the builder is still returned with whatever was
            // applied before the exception.
            Log.e(Tls12SocketFactory.TAG, "Error while setting TLS 1.2", exc)
        }
    }
    return this
}

class Tls12SocketFactory(
    private val delegate: SSLSocketFactory
) : SSLSocketFactory() {
    companion object {
        const val TAG = "OkHttpTLSCompat"
    }

    /**
     * Cipher suite lists come straight from the delegate; this wrapper changes only the enabled
     * protocol versions.
     */
    override fun getDefaultCipherSuites() : Array<String> { return delegate.defaultCipherSuites }

    override fun getSupportedCipherSuites() : Array<String>  { return delegate.supportedCipherSuites }

    @Throws(IOException::class)
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean) : Socket {
        // Wraps the already connected socket s; autoClose decides whether closing the SSL socket
        // also closes s.
        return enableTLSv12 (delegate.createSocket(s, host, port, autoClose))
    }

    @Throws(IOException::class, UnknownHostException::class)
    override fun createSocket(host: String, port: Int) : Socket  {
        return enableTLSv12 (delegate.createSocket(host, port))
    }

    @Throws(IOException::class, UnknownHostException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int) : Socket {
        return enableTLSv12 (delegate.createSocket(host, port, localHost, localPort))
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int) : Socket {
        return enableTLSv12 (delegate.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int) : Socket {
        return enableTLSv12 (   delegate.createSocket(address, port, localAddress, localPort)  )
    }

    private fun enableTLSv12(socket: Socket) : Socket {
        // JELLY_BEAN..KITKAT_WATCH spans API 16 to 20, the same range the builder extension
        // checks. Non-SSL sockets and other API levels pass through untouched, and overwriting
        // enabledProtocols drops every protocol except TLS 1.1 and 1.2.
        if ((Build.VERSION.SDK_INT in Build.VERSION_CODES.JELLY_BEAN..Build.VERSION_CODES.KITKAT_WATCH) && socket is SSLSocket) {
            (socket).enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
        }
        return socket
    }
}
