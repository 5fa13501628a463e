package app;

import android.app.Application;
import android.content.Context;

import app.vpn.config.VpnConfig;

/**
 * The Application: keeps the context for static helpers and binds VpnConfig to its preferences.
 */
public class AppContext extends Application {
    /**
     * Set once in onCreate; static helpers called before that get null.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        VpnConfig.instance.init(this);
    }
}
