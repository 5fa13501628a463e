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
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    // Launches the app, in place of an earlier launch, while the update-server stand-in answers
    // with the given JSON text.
    private MainActivity2 launch(String answer) throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        String url = RuntimeEnvironment.getApplication().getString(R.string.update_url);
        UpdateServer server = new UpdateServer(Uri.parse(url).getPort(), answer);
        try {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        } finally {
            server.close();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        return (MainActivity2) controller.get().getFragmentManager().findFragmentById(R.id.main_fragment);
    }

    @Test
    public void newerConfigIsSavedListedAndRestartsTheApp() throws Exception {
        MainActivity2 main = launch("{\"ConfigVersion\": 2, \"Notice\": \"Caf\u00e9 notice\", "
                + "\"Servers\": [{\"Name\": \"S1\"}, {\"Name\": \"S2\"}], \"Profiles\": [{\"Name\": \"P1\"}]}");
        Activity activity = main.l();
        assertEquals("Caf\u00e9 notice", main.notesLabel.getText().toString());
        assertTrue(FileUtils.readFile(activity, "config.json").contains("\"ConfigVersion\":2"));
        assertEquals(2, main.serverAdapter.getCount());
        assertEquals("S2", main.serverAdapter.getItem(1));
        assertEquals("P1", main.profileAdapter.getItem(0));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerApkOpensTheUpdateDialogWhoseButtonOpensItsUrl() throws Exception {
        MainActivity2 main = launch("{\"ApkVersion\": 2, \"ApkMsg\": \"Fixes\", \"ApkUrl\": \"https://example.com/app.apk\", "
                + "\"ConfigVersion\": 0, \"Notice\": \"\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Fixes", ((TextView) dialog.findViewById(R.id.changes)).getText().toString());
        dialog.findViewById(R.id.updt).performClick();
        Intent view = shadowOf(main.l()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/app.apk", view.getDataString());
    }

    @Test
    public void emptyOrGarbledAnswerChangesNothing() throws Exception {
        for (String answer : new String[] {"", "{\"ConfigVersion\": 9, \"Notice\""}) {
            MainActivity2 main = launch(answer);
            assertEquals("", main.notesLabel.getText().toString());
            assertEquals(0, main.serverAdapter.getCount());
            assertFalse(main.l().getFileStreamPath("config.json").exists());
            assertNull(shadowOf(main.l()).getNextStartedActivity());
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void logScreenShowsEachEntryAndClears() throws Exception {
        Activity activity = launch("").l();
        ListView log = activity.findViewById(R.id.mlist);
        assertTrue(log.getItemAtPosition(0).toString().startsWith("Running on "));
        assertEquals("Version 1.0", log.getItemAtPosition(1).toString());

        JxTunnelService.addLog("Listening on 127.0.0.1:1697");
        shadowOf(getMainLooper()).idle();
        assertEquals(3, log.getCount());
        assertEquals("Listening on 127.0.0.1:1697", log.getItemAtPosition(2).toString());

        activity.findViewById(R.id.clearlog).performClick();
        assertEquals(2, log.getCount());
        assertTrue(log.getItemAtPosition(0).toString().startsWith("Running on "));
        assertEquals("Log Cleared", log.getItemAtPosition(1).toString());
    }
}
