/*
 * Runnable that applies a newer configuration. It overwrites the private config.json with the
 * response through the callback's writer, empties the profile and server adapters, and reloads the
 * config. It then sets the new flag if the tunnel service is running, or clears it and restarts
 * the app. An IOException is logged and skips all later steps.
 */
package app.ui;

import app.json.ApiResponse;

import android.content.Context;
import android.util.Log;

import dev.jx.strongholdovpn.core.JxTunnelService;

import java.io.IOException;

import app.vpn.config.VpnConfig;

class ConfigSaveTask implements Runnable {
    final ApiResponse response;
    final UpdateCheckCallback callback;

    ConfigSaveTask(UpdateCheckCallback callback, ApiResponse response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            this.callback.writer.write(this.callback.context.openFileOutput("config.json", Context.MODE_PRIVATE), this.response);
            this.callback.activity.profileAdapter.clear();
            this.callback.activity.serverAdapter.clear();
            this.callback.activity.loadConfig(true);
            // A running tunnel is not interrupted; only the flag is set, and the restart happens
            // only when no tunnel runs.
            if (JxTunnelService.isRunning) {
                VpnConfig.instance.setNew(true);
            } else {
                VpnConfig.instance.setNew(false);
                MainActivity2.restartApp(this.callback.activity.getActivity());
            }
        } catch (IOException e) {
            Log.e("OpenVPNClient", e.toString());
        }
    }
}
