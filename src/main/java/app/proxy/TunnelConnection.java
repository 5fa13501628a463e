package app.proxy;

import app.vpn.config.VpnConfig;

import dev.jx.strongholdovpn.core.JxTunnelService;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * The local http-proxy that the SSL/TLS and HTTP-TCP configs point OpenVPN at. Each client's
 * CONNECT target is reached over TLS with the SNI host name, or through the squid proxy with the
 * stored payload. Clients are taken one at a time; their relays run on their own threads.
 */
public class TunnelConnection extends Thread {
    /**
     * Cleared by shutdown. The loop tests it only between clients, so shutdown also closes the
     * listener to end a waiting accept.
     */
    public volatile boolean autoStart;
    /**
     * socket and sslSocket hold the latest client's upstream; each new client overwrites them, and
     * shutdown closes only the latest.
     */
    Socket socket;
    SSLSocket sslSocket;
    private volatile ServerSocket serverSocket;

    @Override
    public void run() {
        VpnConfig config = VpnConfig.instance;
        try {
            // Loopback only, with a backlog of 50, so only apps on this device can connect.
            serverSocket = new ServerSocket(config.getPort(), 50, InetAddress.getByName("127.0.0.1"));
            JxTunnelService.addLog("Listening on 127.0.0.1:" + config.getPort());
            while (autoStart) {
                Socket client = serverSocket.accept();
                // A failing client is logged and closed without ending the loop; the next client
                // is still accepted.
                try {
                    serve(client);
                } catch (Exception e) {
                    JxTunnelService.addLog("Connection failed: " + e.getMessage());
                    close(client);
                }
            }
        } catch (IOException e) {
            // Closing the listener in shutdown ends accept with an exception that is no failure.
            if (autoStart) {
                JxTunnelService.addLog("Listener failed: " + e.getMessage());
            }
        } finally {
            close(serverSocket);
        }
    }

    private void serve(Socket client) throws Exception {
        // The request line is "CONNECT host:port HTTP/1.x".
        String target = readRequestHead(client.getInputStream()).split(" ")[1];
        JxTunnelService.addLog("Client for " + target);
        VpnConfig config = VpnConfig.instance;
        if (config.isUseSslTls()) {
            // The port follows the last colon: "example.com:443" gives host "example.com" and port
            // 443.
            int colon = target.lastIndexOf(':');
            int port = Integer.parseInt(target.substring(colon + 1));
            socket = new Socket(target.substring(0, colon), port);
            new TlsSocketFactory(this).createSocket(config.getSniHostName(), port);
            sslSocket.startHandshake();
            // The 200 goes out only after the handshake, so a failed handshake reaches run as an
            // exception and the client is closed.
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            SocketRelayThread.startRelay(this, client, sslSocket);
        } else if (config.isUseHttpTcp()) {
            socket = new Socket(config.getSquidHost(), config.getSquidPort());
            socket.getOutputStream().write(config.getPayload().getBytes());
            SocketRelayThread.startRelay(this, client, socket);
        } else {
            close(client);
        }
    }

    // Reads byte by byte up to the blank line, so that nothing after the head is taken.
    private static String readRequestHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
            int b = in.read();
            if (b == -1) {
                throw new EOFException("Request ended before its blank line");
            }
            head.append((char) b);
        }
        return head.toString();
    }

    public void shutdown() {
        autoStart = false;
        close(serverSocket);
        close(socket);
        close(sslSocket);
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
