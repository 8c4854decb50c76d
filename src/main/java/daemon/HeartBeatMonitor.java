/*
 * Ends a started device session when the tool stops talking. A separate thread reads commands from
 * the object stream that already wraps the socket and keeps looping while they are heartbeats. On
 * any other command, end of stream, timeout or unreadable class, it releases the forwarder for the
 * device type and closes the socket.
 */
package daemon;

import daemon.android.ADBForwarderHandler;
import daemon.ios.forwarder.IosForwarderHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Watches the tool's connection once a device was started: heartbeats keep the session,
 * STOP, the end of the stream or a silence of HEARTBEAT_TIMEOUT_MS ends it and cleans up.
 */
public class HeartBeatMonitor {
    private static Logger _log = Logger.getLogger(HeartBeatMonitor.class);
    private static final int HEARTBEAT_TIMEOUT_MS = 5000;
    private final Socket socket;
    private final ObjectInputStream inputStream;
    private String id = null;

    public HeartBeatMonitor(Socket socket, ObjectInputStream inputStream) {
        this.socket = socket;
        this.inputStream = inputStream;
    }

    public void startMonitoring(final String deviceType) {
        new Thread("HeartBeatMonitor " + socket.getRemoteSocketAddress()) {
            @Override
            public void run() {
                try {
                    // The timeout applies to each blocking read. A gap of more than five seconds
                    // between objects throws SocketTimeoutException, an IOException, and so leads
                    // to cleanup.
                    socket.setSoTimeout(HEARTBEAT_TIMEOUT_MS);
                    DaemonData data;
                    do {
                        data = (DaemonData) inputStream.readObject();
                        // id tracks the latest message, so cleanup removes the device that the
                        // tool last named. If the first read fails, id stays null.
                        id = data.getId();
                    } while (data.getCommand() == DaemonData.DaemonCommand.HEARTBEAT);
                    _log.info("Got " + data.getCommand() + " for device " + id);
                } catch (IOException | ClassNotFoundException e) {
                    _log.warn("Lost the connection to the tool of device " + id + ": " + e);
                } finally {
                    // Runs in finally so that every exit, including an unchecked exception from
                    // the cast, still releases the forwarder and closes the socket.
                    cleanup(deviceType);
                }
            }
        }.start();
    }

    private void cleanup(String deviceType) {
        if ("ios".equalsIgnoreCase(deviceType)) {
            IosForwarderHandler.getInstance().stop();
        } else if (ADBForwarderHandler.getInstance().mState.getDevicesCount() == 1) {
            ADBForwarderHandler.getInstance().stop();
        } else {
            ADBForwarderHandler.getInstance().removeDevice(id);
        }
        try {
            socket.close();
        } catch (IOException e) {
            _log.warn(e);
        }
    }
}
