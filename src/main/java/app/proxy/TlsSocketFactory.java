/*
 * Supplies TLS sockets layered over a tunnel connection's existing plain socket instead of opening
 * new connections. The constructor builds a TLS context with the platform's default key and trust
 * managers. initSocket wraps connection.socket in an SSLSocket and stores it on the shared
 * TunnelConnection, and both the host-port and layered createSocket methods return that stored
 * socket. So connection.socket must already be connected, and each request replaces
 * connection.sslSocket. Cipher-suite queries go to the context's own factory.
 */
package app.proxy;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashSet;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {
    String protocol = "TLS";
    /**
     * Shared with the rest of the tunnel: this class reads its socket field and writes its
     * sslSocket field.
     */
    private TunnelConnection connection;
    private SSLContext sslContext;

    public TlsSocketFactory(TunnelConnection tc)
            throws KeyManagementException, NoSuchAlgorithmException {
        connection = tc;
        // Passing null managers to init selects the platform defaults for keys and trust; the
        // SecureRandom supplies randomness for handshakes.
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, new SecureRandom());
    }

    private void initSocket(String host, int port, boolean autoClose)
            throws IOException {
        // Wrap the already connected tunnel socket in TLS
        connection.sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(
                connection.socket, host, port, autoClose);

        final LinkedHashSet<String> supportedFilteredProtos = new LinkedHashSet<>();
        // With the default "TLS" value the set is filled from the socket's currently enabled
        // protocols; any other value adds just that one name.
        if (protocol.equals("SSL") || protocol.equals("TLS")) {
            Collections.addAll(supportedFilteredProtos, connection.sslSocket.getEnabledProtocols());
        } else {
            supportedFilteredProtos.add(protocol);
        }
        connection.sslSocket.setEnabledProtocols(connection.sslSocket.getEnabledProtocols());

        // The handshake does not start here; an SSLSocket handshakes on first read or write or on
        // an explicit startHandshake.
        connection.sslSocket
                .addHandshakeCompletedListener(new HandshakeCompletedListener() {
                    @Override
                    public void handshakeCompleted(HandshakeCompletedEvent event) {
                    }
                });
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost,
                               int localPort) {
        return null;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // If wrapping fails, the exception reaches the caller in place of a stale socket.
        initSocket(host, port, true);
        // Returns the socket stored by initSocket, the same field a later request will overwrite.
        return connection.sslSocket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) {
        return null;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port,
                               boolean autoClose) throws IOException {
        try {
            // The passed socket is closed first, with close errors ignored, and the wrap then uses
            // connection.socket rather than s, so passing connection.socket itself would leave
            // nothing open to wrap.
            s.close();
        } catch (Exception ignored) {
        }
        initSocket(host, port, autoClose);
        return connection.sslSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return sslContext.getSocketFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslContext.getSocketFactory().getSupportedCipherSuites();
    }

    /**
     * Both check methods have empty bodies, so no certificate chain given to them is rejected.
     */
    public class TrustAllManager implements X509TrustManager {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        @Override
        @SuppressLint("TrustAllX509TrustManager")
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        @SuppressLint("TrustAllX509TrustManager")
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }
    }
}
