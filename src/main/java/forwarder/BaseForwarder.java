/*
 * Runs a tunnel by handing it to an InterProcessForwarder that talks to a local daemon, instead of
 * the Netty relay that the parent Forwarder builds. run creates and binds that forwarder, and
 * close and isAlive act on it. Both only do something after run: before it, close does nothing and
 * isAlive returns false.
 */
package forwarder;

import daemon.ios.common.ForwardingServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * used for interaction with iOS daemon
 */
public class BaseForwarder extends Forwarder {

	private static Logger _log = Logger.getLogger(BaseForwarder.class);
	
	public static final String FORWARDER_NAME = "iOS_forwarder";
	public static final String USBMUXD_LOC = "/var/run/usbmuxd";
	public static final String MUX_HANDLER_NAME = "mux";
	public static final int ADB_SERVER_PORT = 5037;
	private ForwardingServer forwarder;
	
	private String id;
	private int agentPort;
	private String deviceType;

	/**
	 * The id, agent port and device type are kept only to be passed on to the
	 * InterProcessForwarder created in run.
	 */
	public BaseForwarder(String tunnelName, SocketAddress local, SocketAddress remote, String id, int port, String deviceType) {
		super(tunnelName, local, remote);
		this.id = id;
		this.agentPort = port;
		this.deviceType = deviceType;
	}

	@Override
	public void run() throws IOException {
		_log.info("Forwarding *:" + ((InetSocketAddress) localAddress).getPort() + " to "
				+ ((InetSocketAddress) remoteAddress).getHostName() + ':'
				+ ((InetSocketAddress) remoteAddress).getPort() + " ...");
		forwarder = new InterProcessForwarder(this.id, this.agentPort, this.deviceType);
		forwarder.bind(localAddress, remoteAddress);
	}

	@Override
	public void close() {
		try {
			if (forwarder != null) {
				forwarder.close();
			}
		} catch (SocketException e) {
			// Caught ahead of IOException, its superclass, so a dropped daemon connection is
			// logged as a warning rather than an error.
			_log.warn("Daemon was closed unexpected", e);
		} catch (IOException e) {
			_log.error("could not close forwarder properly", e);
		}
	}
	
	public boolean isAlive() {
		return forwarder != null && forwarder.isAlive();
	}
	
}
