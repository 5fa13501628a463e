/*
 * Launches MainActivity under Robolectric while a local HTTP listener answers the app's update
 * request with the sample config, then follows the restart that the first launch asks for. Once
 * the second activity settles, it prints the visible text and list items of the main window and of
 * the latest dialog, and renders the window to a PNG. The AsyncTask executor must be replaced and
 * the listener bound before the first setup, or the update answer would not be in place when the
 * screen is read. The listener is closed in the finally block so that its port is free for the
 * next run.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import dev.jx.strongholdovpn.R;
import dev.jx.strongholdovpn.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import updateserver.UpdateServer;

/**
 * Starts the app under Robolectric against the update-server stand-in serving
 * stubs/sample-config.json: prints what the main screen shows and writes target/screenshot.png.
 * The README's start command runs it (mvn -q test -Dtest=Start); the test command does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // The file is read as UTF-8 text; UpdateServer hex-encodes its UTF-8 bytes again before
        // sending them.
        String sample = new String(Files.readAllBytes(Paths.get("stubs/sample-config.json")), "UTF-8");
        // The update check runs on the calling thread, so its answer is in when setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The port is taken from the app's own update URL so that the app's request lands on this
        // listener; the URL needs an explicit port, because Uri.getPort gives -1 without one.
        UpdateServer server = new UpdateServer(
                Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.update_url)).getPort(), sample);
        try {
            // A newer config is saved and the app restarts into it, as on a device.
            Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The main looper is paused in Robolectric, so this advances its clock by 300 ms and
            // runs every task posted within that time, including the one that starts the restart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // The intent that the first activity started is reused as it is, so whatever it
            // carries reaches the second instance.
            Intent restart = shadowOf(first).getNextStartedActivity();
            Activity activity = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            print(activity.getWindow().getDecorView(), "");
            // Only the most recently shown dialog is printed; it is null when no dialog was shown.
            Dialog notice = ShadowDialog.getLatestDialog();
            if (notice != null) {
                print(notice.getWindow().getDecorView(), "Dialog: ");
            }

            View root = activity.getWindow().getDecorView();
            // The size comes from the layout done by setup under the 400x720dp xhdpi qualifiers;
            // Bitmap.createBitmap throws if either side is zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, and FileOutputStream fails
            // if the target directory does not exist.
            File png = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getPath());
        } finally {
            // close also joins the server thread, so the port is released before the test returns.
            server.close();
        }
    }

    /**
     * Walks the tree depth first and skips any view that is not VISIBLE, together with its
     * subtree. TextView is tested first, so Buttons and other subclasses print their text.
     * AdapterView is tested before ViewGroup, so a list prints each adapter item's toString rather
     * than its on-screen rows, including rows scrolled out of view. The prefix is passed down
     * unchanged, so nesting is not shown by indentation.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            // A list with no adapter prints nothing.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println(indent + "- " + adapter.getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
