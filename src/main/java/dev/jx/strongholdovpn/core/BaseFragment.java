package dev.jx.strongholdovpn.core;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;

/**
 * Bridges the platform fragment callbacks to the short names that the app's fragments use, and
 * binds a fragment to the log that JxTunnelService keeps.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle bundle) {
        n0(bundle);
    }

    public void n0(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return r0(inflater, container, bundle);
    }

    public View r0(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return super.onCreateView(inflater, container, bundle);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        h0(bundle);
    }

    public void h0(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onDestroy() {
        s0();
    }

    public void s0() {
        super.onDestroy();
    }

    public Activity l() {
        return getActivity();
    }

    public Resources L() {
        return getResources();
    }

    public void H1(Intent intent) {
        startActivity(intent);
    }

    public void x1(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    /**
     * Binds this fragment to the log, so that it gets newLog. As a service connection reports,
     * postBind comes once a binding is made, on a later pass of the main thread, when the views
     * exist. Binding twice keeps one binding.
     */
    public void P1() {
        if (JxTunnelService.boundFragments.add(this)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    postBind();
                }
            });
        }
    }

    public void Q1() {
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
