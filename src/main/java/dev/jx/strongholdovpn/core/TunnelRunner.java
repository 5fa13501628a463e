/*
 * Runs a native binary from the app's native library directory as a child process, driven by a
 * config file it builds in filesDir. Decoded presets supply the settings, and VpnConfig supplies
 * fallbacks. Status and output go to VpnConfig's SNI and payload log setters. run loops: when
 * offline it notifies networkLostListener; when online it pauses, resolves the host, writes the
 * files, starts the process with two ProcessOutputReader threads and blocks in waitFor. interrupt
 * requests a stop and calls stopTunnel on a separate thread, which destroys the process, drops the
 * readers and deletes the config file. The flags connecting, restarting and stopRequested are
 * plain fields written by both the run thread and that helper thread.
 */
package dev.jx.strongholdovpn.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import app.vpn.config.VpnConfig;
import util.StringDecoder;

import java.io.File;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class TunnelRunner extends Thread {
    private String serverAddress;
    private String hostName;
    private String serverEndpoint;
    private String workDirPath;
    /**
     * Set true before a start attempt and cleared when the attempt begins or is abandoned; while
     * it is true, a new pass of the run loop returns instead of starting a second process.
     */
    public boolean connecting = false;
    private String filesDir;
    public static int timeoutShort = 10000;
    public static int timeoutLong = 15000;

    private String defaultValue = StringDecoder.decode(-445302380527L);
    public static String firstPreset = StringDecoder.decode(-11895685191663L);
    private String logLevel;
    public static String secondPreset = StringDecoder.decode(-11904275126255L);
    private String interfaceName;
    public static String thirdPreset = StringDecoder.decode(-11912865060847L);
    private String subnet;
    public static String fourthPreset = StringDecoder.decode(-11951519766511L);
    private String dnsAddress;
    public static String fifthPreset = StringDecoder.decode(-11960109701103L);
    private String tunAddress;
    public static String sixthPreset = StringDecoder.decode(-11968699635695L);
    private String mtu;
    public static String seventhPreset = StringDecoder.decode(-12007354341359L);
    private String mtuDerived;
    public static String eighthPreset = StringDecoder.decode(-12015944275951L);
    private String dnsHint;
    public static String ninthPreset = StringDecoder.decode(-12024534210543L);
    private String ipv6Flag;
    public static String tenthPreset = StringDecoder.decode(-12063188916207L);
    private String routeMode;
    public static String eleventhPreset = StringDecoder.decode(-12097548654575L);

    public static String twelfthPreset = StringDecoder.decode(-12269347346415L);
    /**
     * These two presets feed logLevel and interfaceName in run, and an empty interface name falls
     * back to the log level.
     */
    public static String logLevelPreset = StringDecoder.decode(-12531340351471L);
    public static String interfaceNamePreset = StringDecoder.decode(-12544225253359L);

    private ProcessOutputReader outputReader;
    private ProcessOutputReader errorReader;
    private Process process;

    private ExitListener exitListener;
    private OutputListener outputListener;
    private EventListener eventListener;
    private NetworkLostListener networkLostListener;

    private Handler handler;
    private Context context;
    /**
     * Set only by interrupt's helper thread and cleared again at the start of each attempt; both
     * loops in run check it.
     */
    private boolean stopRequested = false;
    private boolean restarting = false;

    /**
     * The binary is taken from nativeLibraryDir because the installer extracts native libraries
     * there as executable files.
     */
    private File binaryFile;
    private File tempFile;
    private File configFile;

    public interface ExitListener {
    }

    public interface OutputListener {
    }

    public interface EventListener {
    }

    public interface NetworkLostListener {
        void onNetworkLost();
    }

    public TunnelRunner(Handler handler, Context context) {
        this.context = context;
        this.handler = handler;
        this.filesDir = context.getFilesDir().getPath();
    }

    /**
     * Returns the first IPv4 entry in array order, or null when there is none, which includes an
     * empty array.
     */
    public static Inet4Address firstIpv4Address(InetAddress[] addresses) {
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address) {
                return (Inet4Address) address;
            }
        }
        return null;
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which counts as offline;
     * a network that is still connecting counts as connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(StringDecoder.decode(-11835555649519L));
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * println adds a line separator after the content. The method returns false instead of
     * throwing, so run can chain two writes with && and start nothing if either write fails.
     */
    private boolean writeTextFile(File file, String content) {
        try {
            PrintWriter writer = new PrintWriter(file);
            writer.println(content);
            writer.flush();
            writer.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    public void setNetworkLostListener(NetworkLostListener listener) {
        this.networkLostListener = listener;
    }

    public void setOutputListener(OutputListener listener) {
        this.outputListener = listener;
    }

    public void setExitListener(ExitListener listener) {
        this.exitListener = listener;
    }

    /**
     * Synchronized because run's InterruptedException handler and interrupt's helper thread can
     * both call it. Each field is nulled after cleanup, so a second call skips whatever is already
     * gone.
     */
    public synchronized void stopTunnel() {
        if (outputReader != null) {
            // Interrupting a reader does not end a blocked readLine; the readers finish when the
            // destroyed process's streams reach end of stream.
            outputReader.interrupt();
            outputReader = null;
        }
        if (errorReader != null) {
            errorReader.interrupt();
            errorReader = null;
        }
        if (process != null) {
            process.destroy();
            process = null;
        }
        // Only the config file is deleted; tempFile stays in filesDir.
        if (configFile != null && configFile.exists()) {
            configFile.delete();
        }
        VpnConfig.instance.setPayloadLogs(StringDecoder.decode(-10259302651887L));
    }

    @Override
    public void interrupt() {
        // Teardown runs on a new thread so that interrupt returns at once, while super.interrupt
        // below wakes run from any sleep or waitFor.
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopRequested = true;
                stopTunnel();
                VpnConfig.instance.setSniLogs(StringDecoder.decode(-273503688687L));
                VpnConfig.instance.setPayloadLogs(StringDecoder.decode(-359403034607L));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }).start();
        super.interrupt();
    }

    @Override
    public void run() {
        // Counts passes of the outer loop; from the second pass on, the online branch waits 500 ms
        // before trying again.
        int retryCount = 0;

        while (true) {
            if (stopRequested) {
                break;
            }

            try {
                // Offline: the status is set and the listener notified on each pass, and the next
                // pass starts without a pause.
                if (!isNetworkConnected(context)) {
                    VpnConfig.instance.setSniLogs(StringDecoder.decode(-449597347823L));
                    if (networkLostListener != null) {
                        networkLostListener.onNetworkLost();
                    }
                } else {
                    if (retryCount > 0) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                    // Returning here ends the thread when another attempt is in progress or a stop
                    // is requested.
                    if (restarting || stopRequested || connecting) {
                        return;
                    }

                    connecting = true;
                    VpnConfig.instance.setSniLogs(StringDecoder.decode(-565561464815L));

                    try {
                        // An interrupt during this one-second pause clears connecting and ends
                        // run.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        connecting = false;
                        break;
                    }

                    // Retry the start attempt until the process runs or a stop is requested
                    while (true) {
                        if (stopRequested) {
                            connecting = false;
                            return;
                        }

                        restarting = true;
                        VpnConfig.instance.setSniLogs(StringDecoder.decode(-685820549103L));

                        try {
                            restarting = false;
                            connecting = false;
                            // Each attempt begins with all three flags false, so a stop flag set
                            // before this point is cleared here.
                            stopRequested = false;
                            VpnConfig.instance.setSniLogs(StringDecoder.decode(-797489698799L));

                            tempFile = new File(filesDir, StringDecoder.decode(-874799110127L));

                            StringDecoder.decode(-917748783087L);
                            hostName = StringDecoder.decode(-977878325231L);
                            // When the decoded host is empty, the main server from VpnConfig is
                            // used; subnet, dnsAddress and mtu follow the same empty-then-fallback
                            // pattern below.
                            if (hostName.isEmpty()) {
                                hostName = VpnConfig.instance.getMainServer();
                            }

                            // If the lookup fails, the array stays empty, so firstIpv4Address
                            // returns null.
                            InetAddress[] addresses = new InetAddress[0];
                            try {
                                addresses = InetAddress.getAllByName(hostName);
                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                            }

                            try {
                                // With no IPv4 result, getHostAddress is called on null and throws
                                // a NullPointerException, which is caught here. serverAddress then
                                // keeps its previous value, which is null on the first attempt.
                                serverAddress = firstIpv4Address(addresses).getHostAddress();
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (String.valueOf(e).contains(StringDecoder.decode(-982173292527L))) {
                                    interrupt();
                                }
                            }

                            // If serverAddress is null, string concatenation produces the text
                            // "null" followed by the suffix.
                            serverEndpoint = serverAddress + StringDecoder.decode(-1098137409519L);
                            logLevel = logLevelPreset.toString();

                            interfaceName = interfaceNamePreset.toString();
                            if (interfaceName.isEmpty()) {
                                interfaceName = logLevel;
                            }

                            subnet = StringDecoder.decode(-1153971984367L);
                            if (subnet.isEmpty()) {
                                subnet = VpnConfig.instance.getUploadX();
                            }

                            dnsAddress = StringDecoder.decode(-1158266951663L);
                            if (dnsAddress.isEmpty()) {
                                dnsAddress = VpnConfig.instance.getDownl();
                            }

                            tunAddress = StringDecoder.decode(-1162561918959L);

                            mtu = StringDecoder.decode(-1184036755439L);
                            if (mtu.isEmpty()) {
                                mtu = VpnConfig.instance.getRw();
                            }

                            try {
                                // Integer arithmetic multiplies before dividing: "1500" gives
                                // 1500*5=7500, then 7500/2=3750; "1499" gives 7495/2=3747.
                                // Non-numeric text leaves mtuDerived at its previous value.
                                mtuDerived = String.valueOf(Integer.parseInt(mtu) * 5 / 2);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            dnsHint = StringDecoder.decode(-1188331722735L);
                            if (dnsHint.isEmpty()) {
                                dnsHint = StringDecoder.decode(-1192626690031L);
                            }

                            // The raw value goes into the format as well as ipv6Flag, which
                            // replaces an empty value with a fallback.
                            String ipv6Value = StringDecoder.decode(-1201216624623L);
                            ipv6Flag = ipv6Value;
                            if (ipv6Value.isEmpty()) {
                                ipv6Flag = StringDecoder.decode(-1205511591919L);
                            }

                            routeMode = StringDecoder.decode(-1214101526511L);

                            workDirPath = filesDir + StringDecoder.decode(-1278526035951L);

                            // The twelve arguments are positional, so their order must match the
                            // order of the format's placeholders; the same configText is later
                            // attached to every payload log line.
                            String configText = String.format(StringDecoder.decode(-1330065643503L),
                                    serverEndpoint, logLevel, interfaceName, subnet, dnsAddress,
                                    tunAddress, routeMode, ipv6Value, mtu, mtuDerived, dnsHint, ipv6Flag);

                            configFile = new File(filesDir, StringDecoder.decode(-2678685374447L));

                            // The config is written only if the first write succeeds. If either
                            // write fails, nothing starts and control reaches the return below,
                            // ending run.
                            if (writeTextFile(tempFile, StringDecoder.decode(-2713045112815L))
                                    && writeTextFile(configFile, configText)) {
                                binaryFile = new File(context.getApplicationInfo().nativeLibraryDir, StringDecoder.decode(-9864165660655L));

                                // The arguments are passed as an array, so the paths go to the
                                // binary without any shell parsing.
                                String[] command = {
                                        binaryFile.getAbsolutePath(),
                                        StringDecoder.decode(-9941475071983L),
                                        StringDecoder.decode(-9971539843055L),
                                        configFile.getAbsolutePath()
                                };

                                // Runs on the reader threads. Each line replaces the payload log
                                // with that line plus the config text, and a line containing the
                                // first marker updates the SNI status.
                                ProcessOutputReader.LineListener lineListener = new ProcessOutputReader.LineListener() {
                                    @Override
                                    public void onLine(String line) {
                                        VpnConfig.instance.setPayloadLogs(line + StringDecoder.decode(-2920749039L) + configText);

                                        if (line.contains(StringDecoder.decode(-41575454703L))) {
                                            VpnConfig.instance.setSniLogs(StringDecoder.decode(-157539571695L));
                                        }

                                        if (line.contains(StringDecoder.decode(-200489244655L))) {
                                            if (!line.contains(StringDecoder.decode(-239143950319L))) {
                                            }
                                        }
                                    }
                                };

                                try {
                                    // redirectErrorStream(true) merges stderr into stdout, so all
                                    // output arrives through outputReader, and errorReader's
                                    // stream ends almost at once.
                                    process = new ProcessBuilder()
                                            .command(command)
                                            .redirectErrorStream(true)
                                            .start();

                                    outputReader = new ProcessOutputReader(process.getInputStream(), lineListener);
                                    errorReader = new ProcessOutputReader(process.getErrorStream(), lineListener);

                                    outputReader.start();
                                    errorReader.start();

                                    // Blocks this thread for the whole life of the process.
                                    // Whether the process exits or the wait is interrupted, run
                                    // returns. A process that fails to start is tried again below.
                                    process.waitFor();
                                    return;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    // interrupt() may have torn down before this process
                                    // started, so it is stopped here too.
                                    stopTunnel();
                                }
                            }

                            return;
                        } catch (Exception e) {
                            VpnConfig.instance.setSniLogs(StringDecoder.decode(-10010194548719L));
                            restarting = false;
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException ex) {
                                connecting = false;
                                return;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Reached by exceptions from outside the inner loop, such as the network check;
                // after a status update and a 500 ms pause, the outer loop tries again.
                try {
                    VpnConfig.instance.setSocksStatus(StringDecoder.decode(-10203468077039L));
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    break;
                }
            }

            retryCount++;
        }
    }
}
