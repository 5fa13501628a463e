package app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Process;
import android.provider.FontRequest;

import app.font.FontParser;
import app.json.ApiResponse;
import app.permission.PermissionChecker;
import app.proxy.HexCodec;
import app.proxy.HttpRequestTask;
import app.proxy.TunnelServer;
import app.vpn.config.FileUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void permissionCheckerGrantsDeniesAndHonoursAppOps() {
        String camera = Manifest.permission.CAMERA;
        // With no grant, the check is denied before any app op matters.
        assertEquals(PackageManager.PERMISSION_DENIED, PermissionChecker.checkCurrentProcessPermission(app, camera));
        shadowOf(app).grantPermissions(camera);
        assertEquals(PackageManager.PERMISSION_GRANTED, PermissionChecker.checkCurrentProcessPermission(app, camera));

        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_CAMERA, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // With the permission granted but its app op set to MODE_IGNORED, the result is -2, which
        // is distinct from PERMISSION_DENIED (-1) and PERMISSION_GRANTED (0).
        assertEquals(-2, PermissionChecker.checkCurrentProcessPermission(app, camera));

        // A uid with the permission but no package is denied.
        shadowOf(app).grantPermissions(Process.myPid(), 99999, camera);
        // The pid is this process's own, so only the uid and the null package name differ from the
        // earlier checks.
        assertEquals(PackageManager.PERMISSION_DENIED,
                PermissionChecker.checkPermissionForPackage(app, camera, Process.myPid(), 99999, null));
    }

    // The font XML is test data, compiled with the app's resources into target/test-res.ap_.
    private static Resources testResources() {
        // The resources come from the compiled test package and use the app's display metrics and
        // configuration, so qualifiers resolve as they do for the app.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(new File("target/test-res.ap_").getAbsolutePath());
        Resources app = RuntimeEnvironment.getApplication().getResources();
        return new Resources(assets, app.getDisplayMetrics(), app.getConfiguration());
    }

    private static FontParser.FontFamilyEntry parseFont(Resources res, String name) throws Exception {
        // getIdentifier returns 0 for an unknown font name, and getXml then throws instead of
        // returning a parser.
        return FontParser.parse(res.getXml(res.getIdentifier(name, "font", "dev.jx.strongholdovpn")), res);
    }

    @Test
    public void fontParserReadsFontFilesAndProviders() throws Exception {
        Resources res = testResources();
        // The casts check the kind of result: files_family must parse to file entries, and
        // provider_family to a provider entry.
        FontParser.FontFile[] fonts = ((FontParser.FontFamilyFilesResourceEntry) parseFont(res, "files_family")).getEntries();
        assertEquals(2, fonts.length);
        assertEquals("res/font/mono_oblique.ttf", fonts[0].getFileName());
        assertEquals(300, fonts[0].getWeight());
        assertFalse(fonts[0].isItalic());
        // The app attributes come before their android: twins.
        assertEquals(700, fonts[1].getWeight());
        assertTrue(fonts[1].isItalic());
        // ttcIndex is read the same way as weight and style, from the app attribute first.
        assertEquals(2, fonts[1].getTtcIndex());

        FontRequest request = ((FontParser.ProviderResourceEntry) parseFont(res, "provider_family")).getRequest();
        assertEquals("fonts.example.provider", request.getProviderAuthority());
        assertEquals("example.fonts", request.getProviderPackage());
        assertEquals("name=Mono", request.getQuery());
        assertEquals(1, request.getCertificates().size());
        // getCertificates holds one list for each certificate set. The single set here holds two
        // certificates, which are compared byte by byte.
        assertArrayEquals(new byte[] {1, 2, 3}, request.getCertificates().get(0).get(0));
        assertArrayEquals(new byte[] {4, 5, 6}, request.getCertificates().get(0).get(1));
    }

    // Runs the task against a local server that answers the given text, and returns what reached
    // the callback; body[0] gets the request body.
    private static ApiResponse request(String method, String answer, String[] body, String... params) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            body[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // answer.length() counts chars. That equals the UTF-8 byte count only because every
            // answer used here is ASCII.
            exchange.sendResponseHeaders(200, answer.length());
            exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        ApiResponse[] response = new ApiResponse[1];
        try {
            // Each param is a "key:value" string; the POST case shows how they are turned into a
            // form body.
            HttpRequestTask task = new HttpRequestTask("http://127.0.0.1:" + server.getAddress().getPort() + "/",
                    r -> response[0] = r, Arrays.asList(params), method);
            // get waits up to 10 s for the background work. Idling the main looper then runs
            // anything the task queued there.
            task.execute().get(10, TimeUnit.SECONDS);
            shadowOf(getMainLooper()).idle();
        } finally {
            server.stop(0);
        }
        return response[0];
    }

    @Test
    public void httpRequestTaskGetsPostsFormsAndGivesNullForNonJsonOrABadUrl() throws Exception {
        String[] body = new String[1];
        // A one-element array, so that the lambda at 662 can overwrite it.
        ApiResponse[] response = {request("GET", "{\"a\": 1}", body)};
        assertEquals(1, response[0].get("a").getAsInt());
        // The method may be built at run time, as from a setting.
        String post = new StringBuilder("PO").append("ST").toString();
        assertTrue(request(post, "{\"ok\": true}", body, "user:a b", "p:1").get("ok").getAsBoolean());
        // A space is sent as %20 rather than +, and the pairs are joined with & in the order they
        // were given.
        assertEquals("user=a%20b&p=1", body[0]);
        // A 200 answer that is not JSON still reaches the callback, as null.
        assertNull(request("GET", "not json", body));

        // response[0] still holds the first answer here, so a null afterwards shows the callback
        // ran and was given null for a URL that is not valid.
        new HttpRequestTask("no url", r -> response[0] = r, null, "GET").execute().get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        assertNull(response[0]);
    }

    @Test
    public void tunnelServerAnswersConnectedPastAResetClientUntilShutdown() throws Exception {
        TunnelServer server = new TunnelServer();
        server.start();
        InetSocketAddress address = null;
        // A NullPointerException from the static getLocalAddress, or a port of 0, both mean the
        // server is not listening yet, and the loop retries every 10 ms.
        while (address == null || address.getPort() == 0) {
            try {
                address = (InetSocketAddress) TunnelServer.getLocalAddress();
            } catch (NullPointerException notYetStarted) {
                Thread.sleep(10);
            }
        }
        // A client that resets its connection is dropped, and the next one is still answered.
        Socket reset = new Socket("127.0.0.1", address.getPort());
        // Linger 0 makes close send a reset instead of a normal close, so the server sees a
        // connection reset.
        reset.setSoLinger(true, 0);
        reset.close();
        try (Socket client = new Socket("127.0.0.1", address.getPort())) {
            // The 5 s timeout turns a missing answer into a failure instead of a hang.
            client.setSoTimeout(5000);
            client.getOutputStream().write("CONNECT example.com:443 HTTP/1.1\r\n\r\n".getBytes());
            assertEquals("HTTP/1.1 200 CONNECTED",
                    new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
        }
        // shutdown must end the accept loop: join waits up to 5 s, and the thread has to have
        // ended by then.
        server.shutdown();
        server.join(5000);
        assertFalse(server.isAlive());
    }

    @Test
    public void fileUtilsWritesReadsAndLimits() throws Exception {
        FileUtils.writeFile(app, "notes.txt", "two\nlines");
        assertEquals("two\nlines", FileUtils.readFile(app, "notes.txt"));
        assertTrue(FileUtils.readAsset(app, "config.json").contains("\"Servers\""));
        // 5001 bytes: the first 5000 fill the limit exactly, and the whole array is one byte over
        // it.
        byte[] big = new byte[5001];
        Arrays.fill(big, (byte) 'a');
        // Input of exactly the limit is accepted, so the limit is inclusive.
        assertEquals(5000, FileUtils.readStream(new ByteArrayInputStream(big, 0, 5000), 5000, "ok.txt").length());
        try {
            FileUtils.readStream(new ByteArrayInputStream(big), 5000, "big.txt");
            fail();
        } catch (FileUtils.FileTooLargeException e) {
            // The message names the source and the limit in characters.
            assertEquals("big.txt is larger than 5000 characters", e.getMessage());
        }
    }

    @Test
    public void hexCodecRoundTripsAndDecodesSymbols() {
        // encodeHex and decodeHex must reverse each other, spaces and digits included.
        assertEquals("Tunnel 1697", HexCodec.decodeHex(HexCodec.encodeHex("Tunnel 1697")));
        // "OK" is 4f 4b; the symbols of 4, f and b come from decodeHexSymbols' own table.
        assertEquals("OK", HexCodec.decodeHexSymbols("\u3949\u75e5\u3949\u8742"));
    }
}
