/*
 * Runs one remote debugging session for a device. It builds a forwarder from a local endpoint to
 * the agent's address, starts it, and watches it from a background thread. For iOS the local
 * endpoint is the usbmuxd Unix socket; for any other type it is the local ADB server port. The
 * isDebugging flag is written by the monitor thread and read by callers polling the session, which
 * is why it is atomic. stopDebug ends the session and, for iOS, also asks the agent to stop its
 * debug service.
 */
package cli;

import com.experitest.cloudagent.api.AgentManagementClientFactory;
import com.experitest.cloudagent.api.IosDevicesService;

import forwarder.BaseForwarder;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXSocketAddress;

import utils.SleepingBeauty;

public class DebugOnAgent {

    private static Logger _log = Logger.getLogger(DebugOnAgent.class);
    private final String ip;
    private final int port;
    private final String udid;
    /**
     * Becomes true once the monitor sees the forwarder alive and false when the monitor exits.
     * startDebug refuses to start only while this flag is true.
     */
    private AtomicBoolean isDebugging = new AtomicBoolean(false);
    private Thread monitor = null;
    private BaseForwarder forwarder = null;
    private String deviceType = null;

    public DebugOnAgent(String ip, int port, String udid, String deviceType) {
        this.ip = ip;
        this.port = port;
        this.udid = udid;
        this.deviceType = deviceType;
    }

    public void startDebug() throws Exception {
        if(isDebugging.get()) {
            _log.warn("the device: "+ udid + "already under debugging");
            throw new RuntimeException("the device: "+ udid + "already under debugging");
        }

        // Any type other than "ios", ignoring case, takes the ADB branch below.
        if (deviceType.equalsIgnoreCase("ios")) {
            try {
                // forward the local usbmuxd socket
                this.forwarder = new BaseForwarder(BaseForwarder.FORWARDER_NAME,
                        new AFUNIXSocketAddress(new File(BaseForwarder.USBMUXD_LOC)),
                        new InetSocketAddress(ip, port), udid, port, "ios");
            }
            catch (IOException e) {
                _log.warn("Failed to connect to device host machine", e);
                throw new RuntimeException("Failed to connect to device host machine", e);
            }
        }
        else {
            // forward the local ADB port
            this.forwarder = new BaseForwarder(BaseForwarder.MUX_HANDLER_NAME, new InetSocketAddress(BaseForwarder.ADB_SERVER_PORT), new InetSocketAddress(ip, port), udid, port, "android");
        }

        if(forwarder != null) {
            try {
                forwarder.run();
                startMonitoring();
                PrintOuts.printConnectionSuccessMessage(udid);
            } catch (ConnectException e) {
                _log.error("Failed to connect to RDB daemon");
                forwarder.close();
                throw e;
            } catch (IOException e) {
                _log.warn(e);
                forwarder.close();
                throw e;
            }
        }
    }

    /**
     * Can run even when no session started. For iOS it still asks the agent to stop the debug
     * service, and a null forwarder is skipped. Close failures are logged rather than thrown, with
     * a separate message when the forwarder had no channels.
     */
    public void stopDebug() throws Exception {
        // stop the debug service on the agent (iOS only)
        if ("ios".equalsIgnoreCase(deviceType)) {
            IosDevicesService iosDevicesService = AgentManagementClientFactory.createIosService(ip, port, 30000, false);
            if (!iosDevicesService.stopIosDebugService()) {
                _log.error("could not close remote debug session");
            }
        }

        try {
            if(forwarder != null) {
                forwarder.close();
            }
        } catch (Exception e) {
            if (forwarder.getChannels().size() == 0) {
                _log.warn("remote debug failed to close forwarder, forwarder wasn't running", e);
            }
            else {
                _log.warn("remote debug failed to close forwarder", e);
            }
        }
    }

    // Monitoring the forwarder thread
    private void startMonitoring() {

        // Waits up to one second, as 10 checks 100 ms apart, for the forwarder to come alive and
        // sets the flag. It then polls once a second until the forwarder dies. The finally block
        // clears the flag on every exit, including when the forwarder never came alive.
        monitor = new Thread("ForwarderMonitor: " + udid) {
            public void run() {
                try {
                    for(int i=0; i < 10; i++)  { // wait up to a second
                        if (forwarder != null && forwarder.isAlive()) {
                            setIsDebugging(true);
                            break;
                        }
                        SleepingBeauty.sleep(100);
                    }

                    while(forwarder != null && forwarder.isAlive()) {
                        SleepingBeauty.sleep(1000);
                    }
                    return;

                }
                finally {
                    setIsDebugging(false);
                    _log.warn("ForwarderMonitor: " + udid + " exit");
                }
            }
        };
        monitor.start();
    }

    public String getFailureString()
    {
        return "Failed to start debugging on device with UDID: " + udid + " on Agent with IP : " + ip + " and port: " + port;
    }

    public boolean isDebugging() {
        return isDebugging.get();
    }

    private void setIsDebugging(boolean isDebugging) {
        this.isDebugging.set(isDebugging);
    }
}
