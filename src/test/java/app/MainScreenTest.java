/*
 * Robolectric tests that launch MainActivity while a local server on the update URL's port sends a
 * chosen answer. They then check what the update check did: a saved config, refilled lists, a
 * restart, an update dialog, or no change for bad answers. Other tests check that the log screen
 * shows and clears entries. AsyncTask work runs inline, and after setup the main looper runs 300
 * ms ahead so that posted work ends before the asserts. Each launch destroys the previous
 * activity, and @After destroys the last one.
 */
package app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.MainActivity2;
import app.vpn.config.FileUtils;

import dev.jx.strongholdovpn.R;
import dev.jx.strongholdovpn.activity.MainActivity;
import dev.jx.strongholdovpn.core.JxTunnelService;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void runUpdateCheckInline() {
        // Runnable::run makes the paused AsyncTask executor run background work on the calling
        // thread, so the update request is over before setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private static int updatePort() {
        // The server must listen on the port taken from update_url, because that is the URL the
        // app requests.
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.update_url)).getPort();
    }

    // Launches the app, in place of an earlier launch, while the update-server stand-in answers
    // with the given JSON text.
    private MainActivity2 launch(String answer) throws Exception {
        // The server can be closed right after launch, because the inline executor has already
        // finished the request.
        UpdateServer server = new UpdateServer(updatePort(), answer);
        try {
            return launch();
        } finally {
            server.close();
        }
    }

    private MainActivity2 launch() {
        if (controller != null) {
            controller.destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets delayed posts on the main looper run before the fragment is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // The fragment comes from the activity layout, under the id main_fragment.
        return (MainActivity2) controller.get().getFragmentManager().findFragmentById(R.id.main_fragment);
    }

    @Test
    public void newerConfigIsSavedListedAndRestartsTheApp() throws Exception {
        // The notice contains a non-ASCII é, to check that it reaches the label intact.
        MainActivity2 main = launch("{\"ConfigVersion\": 2, \"Notice\": \"Caf\u00e9 notice\", "
                + "\"Servers\": [{\"Name\": \"S1\"}, {\"Name\": \"S2\"}], \"Profiles\": [{\"Name\": \"P1\"}]}");
        Activity activity = main.getActivity();
        assertEquals("Caf\u00e9 notice", main.notesLabel.getText().toString());
        // The saved text is compact JSON, so the key and the value have no space between them.
        assertTrue(FileUtils.readFile(activity, "config.json").contains("\"ConfigVersion\":2"));
        assertEquals(2, main.serverAdapter.getCount());
        // S2 at index 1 shows that the answer's order is kept.
        assertEquals("S2", main.serverAdapter.getItem(1));
        assertEquals("P1", main.profileAdapter.getItem(0));
        // A MainActivity intent with NEW_TASK, together with the old activity finishing, is the
        // effect of restartApp.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerApkOpensTheUpdateDialogWhoseButtonOpensItsUrl() throws Exception {
        // The dialog shows ApkMsg, and its button is expected to open ApkUrl in a VIEW intent.
        MainActivity2 main = launch("{\"ApkVersion\": 2, \"ApkMsg\": \"Fixes\", \"ApkUrl\": \"https://example.com/app.apk\", "
                + "\"ConfigVersion\": 0, \"Notice\": \"\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Fixes", ((TextView) dialog.findViewById(R.id.changes)).getText().toString());
        dialog.findViewById(R.id.updt).performClick();
        Intent view = shadowOf(main.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/app.apk", view.getDataString());
    }

    @Test
    public void emptyOrGarbledAnswerChangesNothing() throws Exception {
        // An empty body, and an object cut off inside a member, must each leave all four effects
        // unchanged.
        for (String answer : new String[] {"", "{\"ConfigVersion\": 9, \"Notice\""}) {
            MainActivity2 main = launch(answer);
            assertEquals("", main.notesLabel.getText().toString());
            assertEquals(0, main.serverAdapter.getCount());
            assertFalse(main.getActivity().getFileStreamPath("config.json").exists());
            assertNull(shadowOf(main.getActivity()).getNextStartedActivity());
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void answerCutOffAfterItsFirstLineChangesNothing() throws Exception {
        String json = "{\"ConfigVersion\": 2, \"Notice\": \"\", \"Servers\": [], \"Profiles\": []}";
        // BigInteger with signum 1 reads the bytes as one positive number, and toString(16) gives
        // their hex digits. A leading zero would be dropped, but the first byte, '{', is 0x7b.
        String line = new BigInteger(1, json.getBytes()).toString(16) + "\n";
        // Binding the update port here lets the test send a raw chunked answer that never ends.
        try (ServerSocket server = new ServerSocket(updatePort(), 50, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    // A single read takes in the request, without parsing it, so that the answer
                    // comes after it.
                    client.getInputStream().read(new byte[4096]);
                    // One chunk, then the connection drops before the chunk that ends the answer.
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + Integer.toHexString(line.length()) + "\r\n" + line + "\r\n").getBytes());
                } catch (IOException e) {
                }
            }).start();
            // Launched without arguments, because this test's own socket is already on the port.
            MainActivity2 main = launch();
            assertFalse(main.getActivity().getFileStreamPath("config.json").exists());
            assertNull(shadowOf(main.getActivity()).getNextStartedActivity());
        }
    }

    @Test
    public void logScreenShowsEarlierAndNewEntriesAndClears() throws Exception {
        // Logged before launch, so it can only appear by being read from the buffer when the log
        // screen binds.
        JxTunnelService.addLog("Listening on 127.0.0.1:1697");
        shadowOf(getMainLooper()).idle();
        Activity activity = launch("").getActivity();
        ListView log = activity.findViewById(R.id.mlist);
        // The first two rows are startup lines, and the entry logged earlier is the last row.
        assertTrue(log.getItemAtPosition(0).toString().startsWith("Running on "));
        assertEquals("Version 1.0", log.getItemAtPosition(1).toString());
        int count = log.getCount();
        assertEquals("Listening on 127.0.0.1:1697", log.getItemAtPosition(count - 1).toString());

        // Logged while the screen is bound, so it arrives as a new entry at the end of the list.
        JxTunnelService.addLog("Client for 127.0.0.1:443");
        shadowOf(getMainLooper()).idle();
        assertEquals(count + 1, log.getCount());
        assertEquals("Client for 127.0.0.1:443", log.getItemAtPosition(count).toString());

        activity.findViewById(R.id.clearlog).performClick();
        // Clearing leaves two rows: the startup line and the cleared marker.
        assertEquals(2, log.getCount());
        assertTrue(log.getItemAtPosition(0).toString().startsWith("Running on "));
        assertEquals("Log Cleared", log.getItemAtPosition(1).toString());
    }
}
