/*
 * Runs a local listener on a system-chosen port that answers each incoming connection with one
 * fixed "HTTP/1.1 200 CONNECTED" reply and then closes it. run binds the server socket and accepts
 * in a loop until shutdown clears running and closes the sockets, which makes a blocked accept
 * throw and ends the thread. serverSocket is static, so getLocalAddress reports the most recently
 * started server and works only after run has created it.
 */
package app.proxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

public class TunnelServer extends Thread {
    private static ServerSocket serverSocket;
    private Socket clientSocket;
    /**
     * Volatile so that the write in shutdown, made from another thread, is seen by the loop in
     * run.
     */
    private volatile boolean running = true;

    public static SocketAddress getLocalAddress() {
        // Before run has created serverSocket this throws NullPointerException.
        return serverSocket.getLocalSocketAddress();
    }

    public synchronized void shutdown() {
        running = false;
        try {
            // clientSocket is null until the first accept; that failure is swallowed like any
            // close error.
            clientSocket.close();
        } catch (Exception ignored) { }
        try {
            // Closing the server socket makes a pending accept throw, which reaches the outer
            // catch and ends run.
            serverSocket.close();
        } catch (Exception ignored) { }
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            // Port 0 lets the system pick a free port, so getLocalAddress is how callers learn
            // which one.
            serverSocket.bind(new InetSocketAddress(0));
            while (running) {
                clientSocket = serverSocket.accept();
                // Read the request line, then answer every client with a fixed CONNECTED reply
                try {
                    BufferedReader is = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                    // Only the request line is read and discarded; the reply never depends on it,
                    // and further header lines are left unread.
                    is.readLine();
                    OutputStream os = clientSocket.getOutputStream();
                    os.write("HTTP/1.1 200 CONNECTED\r\n\r\n".getBytes());
                    os.flush();
                    if (!clientSocket.isClosed())
                        clientSocket.close();
                } catch (Exception ignored) {
                    // A client that is gone fails this answer too; it is only closed, and the
                    // server goes on.
                    try {
                        OutputStream os = clientSocket.getOutputStream();
                        os.write("HTTP/1.1 200 CONNECTED\r\n\r\n".getBytes());
                        os.flush();
                    } catch (Exception gone) {
                    }
                    if (!clientSocket.isClosed())
                        clientSocket.close();
                }
                catch (Throwable ignored) {
                    try {
                        OutputStream os = clientSocket.getOutputStream();
                        os.write("HTTP/1.1 200 CONNECTED\r\n\r\n".getBytes());
                        os.flush();
                    } catch (Exception gone) {
                    }
                    if (!clientSocket.isClosed())
                        clientSocket.close();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
