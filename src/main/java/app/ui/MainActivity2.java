/*
 * Shows the config's server and profile lists and starts or stops the tunnel. onCreateView builds
 * empty adapters. onActivityCreated then fills them through loadConfig and starts an update
 * request whose callback is given this fragment, the app's version code and configVersion. Because
 * of that order, the callback gets the version just loaded, or 0.0 if loading failed. connect
 * copies the fields of the selected server and profile entries into VpnConfig before it starts
 * JxTunnelService.
 */
package app.ui;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import app.json.ApiResponse;
import app.json.ConfigWriter;
import app.proxy.DecodingHttpRequestTask;
import app.vpn.config.FileUtils;
import app.vpn.config.VersionInfo;
import app.vpn.config.VpnConfig;

import dev.jx.strongholdovpn.R;
import dev.jx.strongholdovpn.activity.MainActivity;
import dev.jx.strongholdovpn.core.BaseFragment;
import dev.jx.strongholdovpn.core.JxTunnelService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The main screen: the config's servers and profiles, its notice, and the Connect button. Once
 * shown, it asks the update server for a newer config.
 */
public class MainActivity2 extends BaseFragment {
    public TextView notesLabel;
    public ArrayAdapter<String> serverAdapter;
    public ArrayAdapter<String> profileAdapter;
    private Spinner serverSpinner;
    private Spinner profileSpinner;
    /**
     * Keeps its default of 0.0 when loadConfig fails before reading it.
     */
    private double configVersion;
    /**
     * Both arrays start empty, so connect always has an array to use. With empty lists the
     * spinners report no selection, and applySettings returns at once.
     */
    private JsonArray servers = new JsonArray();
    private JsonArray profiles = new JsonArray();

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_main, viewGroup, false);
        this.notesLabel = view.findViewById(R.id.notesLabel);
        // The adapters start empty and only loadConfig adds names to them. The tests read their
        // counts and items.
        this.serverAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        this.profileAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        this.serverSpinner = view.findViewById(R.id.server);
        this.serverSpinner.setAdapter(this.serverAdapter);
        this.profileSpinner = view.findViewById(R.id.profile);
        this.profileSpinner.setAdapter(this.profileAdapter);
        view.findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // files/config.json exists only after an update has saved one; otherwise the bundled asset
        // is read.
        loadConfig(getActivity().getFileStreamPath("config.json").exists());
        // Placed after loadConfig so that configVersion already holds the loaded version when it
        // is passed on.
        new DecodingHttpRequestTask(getResources().getString(R.string.update_url),
                new UpdateCheckCallback(this, VersionInfo.getVersionCode(), this.configVersion, new ConfigWriter(), getActivity()),
                null, "GET").execute();
    }

    /**
     * Reads the saved files/config.json when saved is true, else the bundled one, and lists the
     * Name of each of its servers and profiles.
     */
    public void loadConfig(boolean saved) {
        try {
            String text = saved ? FileUtils.readFile(getActivity(), "config.json") : FileUtils.readAsset(getActivity(), "config.json");
            ApiResponse config = new ConfigWriter().parse(text);
            // A value written as 2 is read as 2.0.
            this.configVersion = config.get("ConfigVersion").getAsDouble();
            this.servers = config.get("Servers").getAsJsonArray();
            this.profiles = config.get("Profiles").getAsJsonArray();
            // Names are appended to whatever the adapters already hold; nothing clears them first.
            for (JsonElement server : this.servers) {
                this.serverAdapter.add(server.getAsJsonObject().get("Name").getAsString());
            }
            for (JsonElement profile : this.profiles) {
                this.profileAdapter.add(profile.getAsJsonObject().get("Name").getAsString());
            }
        } catch (IOException e) {
            // A read or parse failure is logged only, and it leaves the lists and fields as they
            // were before the call.
            Log.e("OpenVPNClient", e.toString());
        }
    }

    /**
     * Stops the tunnel service while it runs; else stores the selected server and profile in
     * VpnConfig and starts it.
     */
    private void connect() {
        Intent service = new Intent(getActivity(), JxTunnelService.class);
        // While the service runs, the button acts as a stop and the settings are not applied
        // again.
        if (JxTunnelService.isRunning) {
            getActivity().stopService(service);
            return;
        }
        // Server fields are applied before profile fields. A key present in both therefore ends
        // with the profile's value.
        applySettings(this.servers, this.serverSpinner.getSelectedItemPosition());
        applySettings(this.profiles, this.profileSpinner.getSelectedItemPosition());
        getActivity().startService(service);
    }

    // Each field of the entry is a VpnConfig setting under its own key.
    private static void applySettings(JsonArray entries, int position) {
        // -1 is the Spinner position when nothing is selected, as with an empty list.
        if (position < 0) {
            return;
        }
        for (Map.Entry<String, JsonElement> field : entries.get(position).getAsJsonObject().entrySet()) {
            JsonElement value = field.getValue();
            // Only JSON true and false are stored as booleans. Numbers are stored in their string
            // form, so a value of 443 becomes "443".
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                VpnConfig.instance.putBoolean(field.getKey(), value.getAsBoolean());
            } else {
                VpnConfig.instance.putString(field.getKey(), value.getAsString());
            }
        }
    }

    /**
     * The decoded text holds one char per byte: reads those bytes as UTF-8.
     */
    public static String reencodeUtf8(String text) {
        // Example: "café" that arrived as the chars Ã and © (bytes C3 A9) becomes é again, because
        // those two bytes are one UTF-8 character.
        return new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /**
     * Starts MainActivity again in a new task and finishes the old one.
     */
    public static void restartApp(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity of the old task, so the
        // relaunched MainActivity starts alone.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public void createDeveloperChannel(NotificationManager notificationManager, String id) {
        // NotificationChannel needs API 26. Creating a channel under an existing id does not add a
        // second channel.
        notificationManager.createNotificationChannel(
                new NotificationChannel(id, "Notice", NotificationManager.IMPORTANCE_DEFAULT));
    }
}
