/*
 * Relays bytes between two sockets with one daemon thread per direction, both started together by
 * startRelay. What run does depends on VpnConfig.instance. With SSL/TLS on, bytes are copied
 * unchanged. With HTTP TCP on, the first chunk read in a direction is checked, and a non-200 HTTP
 * status line is answered with a 200 Connection Established reply before later bytes are copied.
 * With neither flag set, run only closes both streams, and each thread closes its own input and
 * output when it ends.
 */
package app.proxy;

import app.vpn.config.VpnConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class SocketRelayThread extends Thread {

    private byte[] buffer;
    /**
     * Held per thread, so each direction checks only its own first chunk.
     */
    private boolean headerSent;

    private final String connectedMessage="(Connection established) Successful</b> - ";
    private final String sendingMessage="Sending 200 HTTP status - ";

    private TunnelConnection proxy;
    private InputStream input;
    private OutputStream output;

    /**
     * The first thread copies sockA to sockB using the write buffer size; the second copies sockB
     * to sockA using the read buffer size.
     */
    public static void startRelay(TunnelConnection proxy, Socket sockA, Socket sockB) throws IOException {
        new SocketRelayThread(proxy, sockA.getInputStream(), sockB.getOutputStream(), true).start();
        new SocketRelayThread(proxy, sockB.getInputStream(), sockA.getOutputStream(), false).start();
    }

    public SocketRelayThread(TunnelConnection proxy, InputStream input, OutputStream output, boolean inbound) {
        headerSent=false;
        this.proxy = proxy;
        this.input = input;
        this.output = output;
        VpnConfig vpnConf = VpnConfig.instance;
        this.buffer = new byte[inbound ? vpnConf.getWriteBufferSize() : vpnConf.getReadBufferSize()];
        // Daemon threads do not keep the JVM alive once the non-daemon threads have finished.
        setDaemon(true);
    }

    @Override
    public final void run() {
        try {
            int bytesRead;
            if(VpnConfig.instance.isUseSslTls()) {
                // The loop stops when read returns 0 or -1. Interruption is checked only after a
                // read returns, so it does not wake a read that is blocked.
                while( (bytesRead = this.input.read(this.buffer)) > 0 ) {
                    if (interrupted()) {
                        try {
                            this.input.close();
                            this.output.close();
                        } catch (IOException ioe) {
                        }
                        return;
                    }
                    // Flushes after each chunk so data is forwarded without waiting for the
                    // stream's buffer to fill.
                    this.output.write(this.buffer, 0, bytesRead);
                    this.output.flush();
                    // Replaces BEL bytes in the already sent chunk with '#'
                    for(int q=0;q<bytesRead;q++) {
                        if(this.buffer[q]==7) {
                            this.buffer[q]='#';
                        }
                    }
                }
            }else if(VpnConfig.instance.isUseHttpTcp()) {
                while (true) {
                    bytesRead = this.input.read(this.buffer);
                    if (bytesRead == -1) {
                        break; // End of stream
                    }

                    // Decoded with the platform default charset, and used only for the status line
                    // check below.
                    String currentResponse = new String(buffer, 0, bytesRead);
                    if (headerSent) {
                        this.output.write(this.buffer, 0, bytesRead);
                        this.output.flush();
                        continue;
                    }
                    // Only the first chunk can be the proxy's reply; all later ones pass as they are.
                    headerSent = true;
                    if (currentResponse.startsWith("HTTP/")) {
                        String[] responseLineSplit = currentResponse.split("\r\n");
                        String responseLine = responseLineSplit[0];
                        // Expects an "HTTP/x.y " prefix, so for "HTTP/1.1 403 Forbidden"
                        // characters 9 to 11 give "403". A first line shorter than 12 characters
                        // throws StringIndexOutOfBoundsException, which is not caught here and
                        // ends the thread after the finally block closes the streams.
                        String responseCode = responseLine.substring(9, 12);
                        // A non-200 status line is answered with a 200 Connection Established reply instead
                        if (responseCode.indexOf("200") < 0) {
                            String[] methodSplit = responseLine.split(" ");
                            // The first token is the protocol version, such as "HTTP/1.1", so the
                            // reply reads "HTTP/1.1 200 Connection Established" followed by a
                            // blank line. The rest of the original chunk, headers and body
                            // included, is not forwarded.
                            String method = methodSplit[0];

                            StringBuilder builder = new StringBuilder(method);
                            builder.append(" 200 Connection Established\r\n\r\n");
                            this.output.write(builder.toString().getBytes());
                            this.output.flush();
                            continue;
                        }
                    }
                    this.output.write(this.buffer, 0, bytesRead);
                    this.output.flush();
                }
                // Reached only at end of stream; the finally block closes the same streams again.
                this.output.close();
                this.input.close();
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            }
        } catch (SocketException e) {
        } catch (IOException ioe) {
        } finally {
            // Runs on every exit, including the early return on interruption and the case where
            // neither mode flag is set.
            try {
                this.input.close();
                this.output.close();
            } catch (IOException ioe) {
            }
        }
    }
}
