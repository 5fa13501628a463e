package dev.jx.strongholdovpn.core;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

/**
 * Binds a fragment to the log that JxTunnelService keeps.
 */
public class BaseFragment extends Fragment {

    /**
     * Binds this fragment to the log, so that it gets newLog. As a service connection reports,
     * postBind comes once a binding is made, on a later pass of the main thread, when the views
     * exist. Binding twice keeps one binding.
     */
    public void bindLog() {
        // add is false for a fragment that is already bound, so postBind is posted once per
        // binding.
        if (JxTunnelService.boundFragments.add(this)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    postBind();
                }
            });
        }
    }

    public void unbindLog() {
        // Removing an unbound fragment does nothing. newLog stops at once, but an already posted
        // postBind still runs.
        JxTunnelService.boundFragments.remove(this);
    }

    public ArrayDeque<JxTunnelService.LogItem> getLogBuffer() {
        return JxTunnelService.logBuffer;
    }

    protected void postBind() {
    }

    public void newLog(JxTunnelService.LogItem item) {
    }
}
