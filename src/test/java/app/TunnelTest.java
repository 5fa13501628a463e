/*
 * Drives JxTunnelService end to end. connect writes a config.json with one server and one profile,
 * starts MainActivity, presses Connect and runs the service that the click started. The tests then
 * act as a client that sends CONNECT to the port in VpnConfig.instance, while a local socket plays
 * the far end: a TLS target for ssl_tls mode, or a plain proxy for http_tcp mode. Conscrypt is
 * turned off so that the JDK's SSLSocket and ExtendedSSLSession show the SNI name the tunnel sent.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import app.vpn.config.FileUtils;
import app.vpn.config.VpnConfig;

import dev.jx.strongholdovpn.R;
import dev.jx.strongholdovpn.activity.MainActivity;
import dev.jx.strongholdovpn.core.JxTunnelService;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;

/**
 * OpenVPN's part is played by a client that sends CONNECT to the tunnel's port.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TunnelTest {
    /**
     * The same password protects the PKCS12 store and its key, and it is also set as the trust
     * store password.
     */
    private static final char[] PASSWORD = "tunnel-test".toCharArray();
    /**
     * Set by connect; stop destroys both fields, so every test has to call connect first.
     */
    private ActivityController<MainActivity> screen;
    private ServiceController<JxTunnelService> service;

    @After
    public void stop() {
        service.destroy();
        screen.destroy();
    }

    // Presses Connect on the main screen with the given server and profile, then runs the
    // service that it starts.
    private void connect(String server, String profile) throws Exception {
        // The controller is built without running any lifecycle step yet, so screen.get() gives a
        // context in which config.json can be written before onCreate reads it.
        screen = Robolectric.buildActivity(MainActivity.class);
        // ConfigVersion 0 is paired with exactly one server and one profile, so those are the
        // entries that Connect uses.
        FileUtils.writeFile(screen.get(), "config.json", "{\"ConfigVersion\": 0, \"Notice\": \"\", "
                + "\"Servers\": [" + server + "], \"Profiles\": [" + profile + "]}");
        Activity activity = screen.setup().get();
        activity.findViewById(R.id.connect).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        // Fails unless the click started JxTunnelService specifically.
        assertEquals(JxTunnelService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would
        // for the first start.
        service = Robolectric.buildService(JxTunnelService.class, started).create().startCommand(0, 1);
    }

    // Connects to the tunnel once it listens and sends the CONNECT head.
    private static Socket request(int port) throws Exception {
        // Retries only a refused connection, up to 101 attempts 50 ms apart (about 5 seconds),
        // while the service's listener comes up; any other error, or the last refusal, is thrown.
        for (int i = 0; ; i++) {
            try {
                // The socket always goes to the tunnel's own port; the port argument only names
                // the CONNECT target.
                Socket client = new Socket("127.0.0.1", VpnConfig.instance.getPort());
                // The 10-second read timeout makes a stalled tunnel fail the test instead of
                // hanging it.
                client.setSoTimeout(10000);
                client.getOutputStream().write(("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\n\r\n").getBytes());
                return client;
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * Reads one byte at a time so that nothing past the blank line is consumed, which leaves later
     * bytes for readFully. Each byte becomes the char of the same value. At end of stream it
     * returns what it has read so far, and that is empty if the peer closed without sending
     * anything.
     */
    private static String readHead(Socket socket) throws Exception {
        String head = "";
        int b;
        while (!head.endsWith("\r\n\r\n") && (b = socket.getInputStream().read()) != -1) {
            head += (char) b;
        }
        return head;
    }

    // A TLS server whose certificate the platform's default trust takes through
    // javax.net.ssl.trustStore.
    private static ServerSocket tlsServer() throws Exception {
        // The temp file is deleted so that keytool creates a new store at that path instead of
        // trying to load an empty file as one.
        File store = File.createTempFile("tunnel", ".p12");
        store.delete();
        // Uses the keytool of the running JVM to make an RSA key pair with a self-signed
        // certificate for CN=localhost, valid for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        // A non-zero exit means no store was written, so the test stops here.
        assertEquals(0, keytool.waitFor());
        // These properties are process-wide and point at the store made by the latest call.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and null randomness select the platform defaults; the server only
        // needs its key.
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 takes a free ephemeral port, bound to loopback only, with a backlog of 50.
        return context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    @Test
    public void sslTlsModeReachesTheTargetWithTheSniName() throws Exception {
        ServerSocket target = tlsServer();
        // The SNI_HOST value carries a port; the assertion below expects only the host part to
        // reach the target as the SNI name.
        connect("{\"Name\": \"TLS\", \"use_ssl_tls\": true, \"use_http_tcp\": false}",
                "{\"Name\": \"SNI\", \"SNI_HOST\": \"sni.example.com:443\"}");
        Socket client = request(target.getLocalPort());
        SSLSocket server = (SSLSocket) target.accept();
        server.setSoTimeout(10000);
        // getSession runs the server side of the handshake if it has not run yet, which is what
        // makes the requested names available.
        assertEquals("sni.example.com",
                ((SNIHostName) ((ExtendedSSLSession) server.getSession()).getRequestedServerNames().get(0)).getAsciiName());
        // In this mode the reply says "established" in lower case.
        assertEquals("HTTP/1.1 200 Connection established\r\n\r\n", readHead(client));

        // After the 200 reply, bytes are relayed unchanged in both directions: four bytes each
        // way.
        client.getOutputStream().write("ping".getBytes());
        byte[] seen = new byte[4];
        new DataInputStream(server.getInputStream()).readFully(seen);
        assertEquals("ping", new String(seen));
        server.getOutputStream().write("pong".getBytes());
        new DataInputStream(client.getInputStream()).readFully(seen);
        assertEquals("pong", new String(seen));
    }

    @Test
    public void httpTcpModeSendsThePayloadAndAnswersOnlyTheProxysFirstRefusalWith200() throws Exception {
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String payload = "GET http://example.com/ HTTP/1.1\r\nHost: example.com\r\n\r\n";
        // The payload's CRLFs are written as JSON escapes, so the profile holds real CRLFs once
        // parsed, and the proxy must receive exactly that text.
        connect("{\"Name\": \"HTTP\", \"use_ssl_tls\": false, \"use_http_tcp\": true}",
                "{\"Name\": \"Payload\", \"SQUID_PROXY\": \"127.0.0.1:" + proxy.getLocalPort() + "\", "
                        + "\"PAYLOAD\": \"" + payload.replace("\r\n", "\\r\\n") + "\"}");
        // The proxy never sees port 443; in this mode the tunnel sends the payload in place of the
        // CONNECT line.
        Socket client = request(443);
        Socket server = proxy.accept();
        server.setSoTimeout(10000);
        assertEquals(payload, readHead(server));
        // The proxy's first answer is a refusal, yet the client receives a 200 with "Established"
        // capitalised, unlike in TLS mode.
        server.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes());
        assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n", readHead(client));
        // Later traffic passes as it is, even when it starts like a refusal.
        server.getOutputStream().write("HTTP/1.1 404 Not Found\r\n\r\n".getBytes());
        assertEquals("HTTP/1.1 404 Not Found\r\n\r\n", readHead(client));
    }

    @Test
    public void unreachableTargetClosesItsClientAndTheNextIsServed() throws Exception {
        ServerSocket target = tlsServer();
        // Binding port 0 and closing it again yields a port that, in practice, nothing listens on.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        connect("{\"Name\": \"TLS\", \"use_ssl_tls\": true}", "{\"Name\": \"SNI\", \"SNI_HOST\": \"sni.example.com\"}");
        // A read of -1 means the tunnel closed this client without sending any reply bytes.
        assertEquals(-1, request(closed.getLocalPort()).getInputStream().read());

        Socket client = request(target.getLocalPort());
        ((SSLSocket) target.accept()).startHandshake();
        assertEquals("HTTP/1.1 200 Connection established\r\n\r\n", readHead(client));
    }
}
