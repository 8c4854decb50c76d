/*
 * Contract for a closeable proxy server: bind starts forwarding from a local address to a target,
 * isAlive reports whether it runs, and filter selects packets.
 */
package daemon.ios.common;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;

public interface ForwardingServer extends Closeable {
	
	/**
	 * Check if the server is running
	 */
	public boolean isAlive();
	
	/**
	 * Accept proxy connections
	 * @param localAddress specifies port for proxy service
	 */
	public void bind(SocketAddress localAddress, SocketAddress target) throws IOException;
	
	/**
	 * Filter the packet of specific device to forward to
	 */
	public OrderedPacket filter(OrderedPacket p);
}
