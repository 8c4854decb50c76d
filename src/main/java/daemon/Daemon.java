/*
 * Runs the daemon's accept loop once configuration is set up. Each accepted socket goes to a
 * background task that builds a UserDebugConnection and reads from it, so the loop returns at once
 * to accept the next client.
 */
package daemon;

import cli.Cli;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

import utils.BackgroundTasks;
import utils.Configuration;

/**
 * The local daemon: serves the tool's commands on localhost:29185, one UserDebugConnection a connection.
 */
public class Daemon {
    private static Logger _log = Logger.getLogger(Daemon.class);
    public static final int DAEMON_PORT = 29185;

    public static void main(String[] args) throws IOException {
        Configuration.getInstance().initConfiguration(Cli.PRODUCT_NAME, true);
        // Binding to the localhost address takes connections from this machine only. A backlog of
        // 50 limits how many connections can wait to be accepted. The loop never returns, so the
        // server socket is closed only when accept throws.
        try (ServerSocket serverSocket = new ServerSocket(DAEMON_PORT, 50, InetAddress.getByName("localhost"))) {
            _log.info("Daemon listening on " + serverSocket.getLocalSocketAddress());
            while (true) {
                final Socket socket = serverSocket.accept();
                BackgroundTasks.getInstance().submit("UserDebugConnection", () -> new UserDebugConnection(socket).startRead());
            }
        }
    }
}
