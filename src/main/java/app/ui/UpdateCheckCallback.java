/*
 * Handles the decoded update-check response; a null response does nothing. If ApkVersion exceeds
 * the app version, it shows a non-cancellable dialog with ApkMsg and a button that opens ApkUrl;
 * any failure in that part is swallowed. It then shows Notice in the label. A newer ConfigVersion
 * schedules ConfigSaveTask after 300 ms. Otherwise the notice is compared with the one stored via
 * getXM: a repeat raises at most one notification, and a new one is stored and shown in a dialog.
 */
package app.ui;

import app.json.ApiResponse;
import app.json.ConfigWriter;

import app.proxy.DecodingHttpRequestTask;
import app.vpn.config.VpnConfig;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dev.jx.strongholdovpn.R;
import dev.jx.strongholdovpn.activity.MainActivity;

class UpdateCheckCallback implements DecodingHttpRequestTask.DecodedResponseCallback {
    /**
     * Package-visible because ConfigSaveTask and UpdateLinkListener read them through this
     * callback.
     */
    final Double configVersion;
    final Context context;
    final ConfigWriter writer;
    final MainActivity2 activity;
    final int appVersion;

    UpdateCheckCallback(MainActivity2 activity, int appVersion, Double configVersion, ConfigWriter configWriter, Context context) {
        this.activity = activity;
        this.appVersion = appVersion;
        this.configVersion = configVersion;
        this.writer = configWriter;
        this.context = context;
    }

    @Override
    public void onResponse(ApiResponse response) {
        if (response != null) {
            try {
                // A double compared with the int version: 12.0 against 11 shows the dialog, while
                // 11.0 against 11 does not.
                if (response.get("ApkVersion").getAsDouble() > this.appVersion) {
                    try {
                        Dialog dialog = new Dialog(this.activity.getActivity(), R.style.JX_AppTheme);
                        View inflate = this.activity.getActivity().getLayoutInflater().inflate(R.layout.ps, null);
                        dialog.setContentView(inflate);
                        dialog.setCancelable(false);
                        ((TextView) inflate.findViewById(R.id.changes)).setText(response.get("ApkMsg").getAsString());
                        ((Button) inflate.findViewById(R.id.updt)).setOnClickListener(new UpdateLinkListener(this, response));
                        dialog.show();
                    } catch (Exception e) {
                        Log.e("OpenVPNClient", e.toString());
                    }
                }
            } catch (Exception e2) {
            }
            this.activity.notesLabel.setText(response.get("Notice").getAsString());
            if (response.get("ConfigVersion").getAsDouble() > this.configVersion) {
                // The no-argument Handler uses the calling thread's Looper, so this must run on a
                // thread that has one; the save task runs 300 ms later on that thread.
                new Handler().postDelayed(new ConfigSaveTask(this, response), 300);
            } else if (VpnConfig.instance.getXM().equals(response.get("Notice").getAsString())) {
                if (VpnConfig.instance.isNotif()) {
                    NotificationManager notificationManager = (NotificationManager) this.activity.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification.Builder builder = new Notification.Builder(this.activity.getActivity());
                    // Notification channels exist only from API 26, so the channel id, which is
                    // the package name, is set and created only there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setChannelId(this.activity.getActivity().getPackageName());
                        this.activity.createDeveloperChannel(notificationManager, this.activity.getActivity().getPackageName());
                    }
                    Intent intent = new Intent(this.activity.getActivity(), MainActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
                    // is added there.
                    int flags = PendingIntent.FLAG_CANCEL_CURRENT;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                    }
                    PendingIntent pendingIntent = PendingIntent.getActivity(this.activity.getActivity(), 0, intent, flags);
                    builder.setContentTitle("Notice").setStyle(new Notification.BigTextStyle().bigText(response.get("Notice").getAsString())).setLargeIcon(BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.ic_launcher)).setDefaults(Notification.DEFAULT_ALL).setContentIntent(pendingIntent).setPriority(Notification.PRIORITY_HIGH).setSmallIcon(R.drawable.ic_launcher);
                    // A fixed id means a later notice replaces this notification instead of adding
                    // another.
                    notificationManager.notify(4130, builder.getNotification());
                    // Clearing the flag makes a repeated notice notify only once until the flag is
                    // set again.
                    VpnConfig.instance.setNotif(false);
                }
            } else {
                // Stored before the dialog, so the next response with the same notice takes the
                // notification path instead.
                VpnConfig.instance.setXM(response.get("Notice").getAsString());
                new AlertDialog.Builder(this.context, R.style.JxDialogStyle).setTitle("Notice !!").setIcon(R.drawable.ic_launcher).setMessage(response.get("Notice").getAsString()).setPositiveButton("Okay", null).create().show();
            }
        }
    }
}
