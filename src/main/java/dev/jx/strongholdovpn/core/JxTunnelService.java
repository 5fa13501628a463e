/*
 * Runs the tunnel as a foreground Android service with an ongoing notification, and hosts the
 * app's static log. onCreate builds the notification and its channel and calls startForeground.
 * onStartCommand starts a TunnelConnection on a helper thread unless VpnConfig selects the direct
 * method or isUni, then marks the service running. onDestroy removes the notification, shuts down
 * and interrupts that connection, and clears isRunning. addLog may be called from any thread,
 * because it hands each entry to the main looper, which stores it and passes it to every bound
 * fragment.
 */
package dev.jx.strongholdovpn.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.proxy.TunnelConnection;
import app.vpn.config.VpnConfig;
import dev.jx.strongholdovpn.R;
import dev.jx.strongholdovpn.activity.MainActivity;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;

@SuppressLint({"ShowToast", "HandlerLeak"})
public class JxTunnelService extends Service {
    // Volatile because the helper thread started in onStartCommand assigns it, while onDestroy
    // reads and clears it on the main thread.
    private volatile TunnelConnection tunnelThread;
    private Notification.Builder notificationBuilder;
    // Set true at the end of each onStartCommand and false in onDestroy, whether or not a tunnel
    // thread was actually started.
    public static boolean isRunning;

    // The app's log and the fragments bound to it; both are used on the main thread only.
    static final ArrayDeque<LogItem> logBuffer = new ArrayDeque<>();
    // A LinkedHashSet hands each log to fragments in the order they were bound, and a fragment
    // added twice is notified once.
    static final Set<BaseFragment> boundFragments = new LinkedHashSet<>();

    public static class LogItem {
        public final String message;

        LogItem(String message) {
            this.message = message;
        }
    }

    /**
     * Adds an entry to the log. On the main thread, it is stored and handed to each bound fragment.
     */
    public static void addLog(String message) {
        final LogItem item = new LogItem(message);
        // Posting to the main looper keeps every access to logBuffer and boundFragments on one
        // thread, so they need no locking. Entries posted from one thread keep their order, since
        // the looper runs posts first in, first out.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Entries are only appended; nothing in this class removes them.
                logBuffer.add(item);
                for (BaseFragment fragment : boundFragments) {
                    fragment.newLog(item);
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only by start and
        // stop requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationBuilder = new Notification.Builder(this);

        // The same string names the channel and, through its hashCode, gives the foreground
        // notification id, so both stay stable across service restarts.
        String channelId = getPackageName() + ".notifications";

        // Notification channels exist only from Android 8.0 (API 26); earlier versions post the
        // notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = getString(R.string.channel_name);
            String channelDescription = getString(R.string.channel_description);

            // IMPORTANCE_MIN keeps the ongoing notification silent and low in the shade.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(channelDescription);

            nm.createNotificationChannel(channel);
        }

        // ACTION_MAIN with CATEGORY_LAUNCHER lets a tap on the notification open MainActivity the
        // way the home-screen launcher does.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(VpnConfig.instance.getMainServerName());
        notificationBuilder.setOngoing(true);
        // Newer Android versions require every PendingIntent to declare whether it is mutable, and
        // FLAG_IMMUTABLE does so.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId);
        }

        // Called in onCreate, so it runs once for each service instance before any start command
        // is handled.
        startForeground(channelId.hashCode(), notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        hideNotification();
        if (tunnelThread != null) {
            // An exception from shutdown or interrupt is swallowed, so isRunning is still cleared
            // below.
            try {
                tunnelThread.shutdown();
                tunnelThread.interrupt();
                tunnelThread = null;
            } catch (Exception e) {
            }
        }
        isRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // When the direct method or isUni is set, no tunnel is started, but the service still
        // shows its notification and reports itself running.
        if (!VpnConfig.instance.isUseDirectMethod()) {
            try {
                if (!VpnConfig.instance.isUni()) {
                    // Construction and start happen on this helper thread, so tunnelThread is
                    // assigned from here rather than inside onStartCommand.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            tunnelThread = new TunnelConnection();
                            tunnelThread.autoStart = true;
                            tunnelThread.start();
                        }
                    }).start();
                }
            } catch (Exception e) {
            }
        }

        isRunning = true;
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent; the intent is not read here.
        return START_STICKY;
    }

    // Clearing the builder makes a repeat call do nothing.
    private void hideNotification() {
        if (notificationBuilder != null) {
            notificationBuilder = null;
            // Passing true also removes the ongoing notification.
            stopForeground(true);
        }
    }
}
