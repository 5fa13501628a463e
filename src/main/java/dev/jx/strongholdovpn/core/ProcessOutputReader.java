/*
 * Reads a process stream line by line on its own thread until end of stream or an I/O error, then
 * closes it. Each line goes to the lines list when one is set and to the listener when one is set.
 * TunnelRunner starts one reader for each stream of its child process.
 */
package dev.jx.strongholdovpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ProcessOutputReader extends Thread {
    private final BufferedReader reader;
    private LineListener listener;
    private List<String> lines;

    public ProcessOutputReader(InputStream stream, LineListener listener) {
        // InputStreamReader without a charset decodes with the platform default.
        this.reader = new BufferedReader(new InputStreamReader(stream));
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            String line;
            // readLine blocks, and interrupting this thread does not wake it; the loop ends only
            // when the stream reaches its end, as it does once the process exits or is destroyed.
            while ((line = reader.readLine()) != null) {
                if (lines != null)
                    lines.add(line);

                if (listener != null)
                    listener.onLine(line);
            }
        } catch (IOException e) {
        }
        try {
            reader.close();
        } catch (IOException e) {
        }
    }

    public interface LineListener {
        void onLine(String line);
    }
}
