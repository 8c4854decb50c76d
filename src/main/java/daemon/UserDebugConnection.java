/*
 * Serves one accepted daemon socket. It reads a single DaemonData object, and only classes under
 * daemon. or java.lang, arrays of them or primitive arrays may resolve. A TEST command gets a test
 * reply. Any other command starts the iOS or ADB forwarder for the device and hands the socket and
 * stream to a HeartBeatMonitor. When starting fails, the catch block undoes only what this call
 * set up and then closes the socket.
 */
package daemon;

import daemon.android.ADBForwarderHandler;
import daemon.ios.forwarder.IosForwarderHandler;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class UserDebugConnection {
    private static Logger _log = Logger.getLogger(UserDebugConnection.class);
    private Socket socket;

    public UserDebugConnection(Socket acceptedSocket) {
        this.socket = acceptedSocket;
    }

    /**
     * Strips every leading '[' first. A single remaining character is a primitive type code, so
     * "[I" passes. "[[Ljava.lang.String;" becomes "Ljava.lang.String;", then "java.lang.String",
     * and passes the prefix test.
     */
    private static boolean isAcceptedClass(String name) {
        String n = name;
        if (n.startsWith("[")) {
            while (n.startsWith("[")) {
                n = n.substring(1);
            }
            if (n.length() == 1) {
                return true;
            }
            if (n.startsWith("L") && n.endsWith(";")) {
                n = n.substring(1, n.length() - 1);
            }
        }
        return n.startsWith("daemon.") || n.startsWith("java.lang.");
    }

    public synchronized void startRead()  {
        // Read command from agent to start remote connection
        String deviceType = "";
        DaemonData data = null;
        // set when the device is already served for another connection, whose serving stays
        boolean grabbed = false;
        try {
            // Each class and proxy interface name is checked before it resolves. A rejected name
            // throws InvalidClassException, so the catch below runs with data still null.
            ObjectInputStream inputStream = new ObjectInputStream(socket.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isAcceptedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in daemon stream");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    for (String name : interfaces) {
                        if (!isAcceptedClass(name)) {
                            throw new InvalidClassException(name, "Unexpected class in daemon stream");
                        }
                    }
                    return super.resolveProxyClass(interfaces);
                }
            };
            data = (DaemonData) inputStream.readObject();
            // All three conditions must hold. A non-START command is dropped only when its agent
            // address is an empty string; a null address continues.
            if (data.getCommand() != DaemonData.DaemonCommand.START && data.getAgentAddress() != null && data.getAgentAddress().isEmpty()) {
                socket.close();
                _log.warn("expected start command ");
                return;
            }
            if (data.getCommand() == DaemonData.DaemonCommand.TEST) {
                // Closing the object stream closes the socket's stream and so the socket; a test
                // never starts a heartbeat.
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(socket.getOutputStream());
                DaemonData status = DaemonData.createTestCommand(null, Daemon.DAEMON_PORT,
                        null, null);
                objectOutputStream.writeObject(status);
                objectOutputStream.close();
                return;
            }
            deviceType = data.getDeviceType();
            if (deviceType.equalsIgnoreCase("ios")) {
                IosForwarderHandler.getInstance().start(data.getId(), data.getAgentAddress(), data.getPort());
            } else {
                // Read before start, which throws for a device already under debug; the catch then
                // leaves that other connection's device in place.
                grabbed = ADBForwarderHandler.getInstance().isDeviceGrabbed(data.getId());
                ADBForwarderHandler.getInstance().start(data.getId(), data.getAgentAddress(), data.getPort());
            }
            // Gets the same object stream, whose header is already consumed.
            new HeartBeatMonitor(socket, inputStream).startMonitoring(deviceType);
        } catch (Exception e) {
            _log.error("Failed to start remote debugging ", e);
            if (data == null) {
                // nothing was started yet, just drop the connection
                try {
                    socket.close();
                } catch (IOException e1) {

                }
                return;
            }
            // The compare ignores case; every other type, ios included, takes the else branch that
            // stops the iOS proxy.
            if (data.getDeviceType().equalsIgnoreCase("android")) {
                // With the device not grabbed before and exactly one device in state, the whole
                // ADB proxy stops; otherwise only this serial is removed, and a grabbed one is
                // left alone.
                if (!grabbed && ADBForwarderHandler.getInstance().mState.getDevicesCount() == 1) {
                    //need to stop entire proxy and close socket if it was the last and only device
                    ADBForwarderHandler.getInstance().stop();
                    try {
                        socket.close();
                    } catch (IOException e1) {

                    }
                } else {
                    if (!grabbed) {
                        ADBForwarderHandler.getInstance().removeDevice(data.getId());
                    }
                    try {
                        socket.close();
                    } catch (IOException e1) {

                    }
                }
            } else {
                //stop the entire iOS proxy and close the socket
                IosForwarderHandler.getInstance().stop();
                try {
                    socket.close();
                } catch (IOException e1) {

                }
            }
        }
    }
}
