/*
 * Stand-in for the app's update server, which can't be had here. To each GET it answers the JSON
 * text that it is given, hex-encoded as app.proxy.StringDecoder reads it: the UTF-8 bytes, two hex
 * digits a byte, on one line.
 */
package updateserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class UpdateServer extends Thread {
    private final ServerSocket serverSocket;
    private final byte[] body;

    public UpdateServer(int port, String json) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : json.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        body = hex.toString().getBytes(StandardCharsets.US_ASCII);
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                BufferedReader request = new BufferedReader(
                        new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                String line;
                while ((line = request.readLine()) != null && !line.isEmpty()) {
                    // The request head is read and not used.
                }
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // A closed listener ends the loop; a failed client is dropped.
            }
        }
    }

    // Returns once the listener has let go of its port, so that the next one can bind it.
    public void close() throws IOException, InterruptedException {
        serverSocket.close();
        join();
    }
}
