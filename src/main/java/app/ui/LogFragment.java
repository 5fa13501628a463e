/*
 * Fragment that shows log messages as HTML rows in a ListView, backed by a static list and
 * adapter. onActivityCreated builds both, writes device and version header rows, then binds to the
 * log source. After binding, postBind replays the buffered log split into lines, and newLog adds
 * each later item as one row. The clear button empties the list and writes fresh header rows.
 */
package app.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import app.vpn.config.VersionInfo;

import dev.jx.strongholdovpn.R;
import dev.jx.strongholdovpn.core.BaseFragment;
import dev.jx.strongholdovpn.core.JxTunnelService;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class LogFragment extends BaseFragment {
    private String logTag = "LOG";
    private Calendar calendar;
    /**
     * Static, so every instance shares them; each onActivityCreated replaces them with a new list
     * and adapter.
     */
    public static ArrayList<Spanned> logLines;
    public static ArrayAdapter<Spanned> logAdapter;
    public final static SimpleDateFormat timeFormat = new SimpleDateFormat("[hh:mm a]");
    private ListView logListView;
    private View logView;
    /**
     * Every item delivered through newLog is kept here as well as shown.
     */
    private ArrayList<JxTunnelService.LogItem> bufferedLines = new ArrayList<JxTunnelService.LogItem>();

    /**
     * Collects the buffered log entries into one string and splits it into lines.
     */
    private void loadBufferedLog() {
        // A null buffer means there is nothing to replay.
        ArrayDeque<JxTunnelService.LogItem> queue = getLogBuffer();
        if (queue != null) {
            // Messages are joined with newlines and split again, so items "a" and "b\nc" become
            // three rows: a, b, c; the trailing empty piece is dropped by split.
            StringBuilder log = new StringBuilder();
            Iterator<JxTunnelService.LogItem> lines = queue.iterator();
            while (lines.hasNext()) {
                log.append(lines.next().message).append("\n");
            }
            // True whenever the queue held at least one item, since each append adds a newline; an
            // empty queue adds no rows.
            if (log.toString().contains("\n")) {
                String[] lineArray = log.toString().split("\n");
                for (int i = 0; i < lineArray.length; i++) {
                    appendLog(lineArray[i]);
                }
            }
        }
    }

    private void reloadLog() {
        unbindLog();
    }

    @Override
    protected void postBind() {
        Log.d(this.logTag, "LOG: post_bind");
        loadBufferedLog();
    }

    @Override
    public void newLog(JxTunnelService.LogItem item) {
        if (this.bufferedLines != null) {
            this.bufferedLines.add(item);
            appendLog(item.message);
        }
        if (item.message.contains("\n")) {
            String[] lines = item.message.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.calendar = Calendar.getInstance();
        this.logListView = getActivity().findViewById(R.id.mlist);
        logLines = new ArrayList<Spanned>();
        logAdapter = new ArrayAdapter<Spanned>(getActivity(), R.layout.log_text, logLines);
        this.logListView.setAdapter(logAdapter);
        this.calendar.setTimeInMillis(System.currentTimeMillis());
        logAdapter.notifyDataSetChanged();
        // Header rows are added before binding, so they sit above any replayed log lines.
        appendLog("Running on " + Build.BRAND + " " + Build.MODEL + " (" + Build.PRODUCT + ") " + Build.MANUFACTURER + ", Android API " + Build.VERSION.SDK);
        appendLog("Version " + VersionInfo.getVersionName());
        bindLog();
    }

    /**
     * Requires logLines and logAdapter to exist, which happens only in onActivityCreated. Empty
     * strings are ignored, and the text is parsed as HTML, so markup is rendered rather than
     * shown.
     */
    public void appendLog(String str) {
        if (!str.equals("")) {
            logLines.add(Html.fromHtml(str));
            logAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        bindLog();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.logView = layoutInflater.inflate(R.layout.fragment_log, viewGroup, false);
        ((ImageView) this.logView.findViewById(R.id.clearlog)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the device row and a cleared marker are written back; the version row is
                // not.
                logLines.clear();
                appendLog("Running on " + Build.BRAND + " " + Build.MODEL + " (" + Build.PRODUCT + ") " + Build.MANUFACTURER + ", Android API " + Build.VERSION.SDK);
                appendLog("Log Cleared");
                logAdapter.notifyDataSetChanged();
            }
        });
        return this.logView;
    }

    @Override
    public void onDestroy() {
        // Unbinds from the log source before the fragment is torn down.
        reloadLog();
        super.onDestroy();
    }
}
