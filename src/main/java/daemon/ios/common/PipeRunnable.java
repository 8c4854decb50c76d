/*
 * Copies bytes one way, from socket from to socket to, while the owning ForwardingServer reports
 * alive. When the stream ends or an I/O error or interruption occurs, both sockets are closed and
 * the run ends. Two instances with the sockets swapped give a two-way relay. The plist constants
 * and littleToBig are helpers for subclasses.
 */
package daemon.ios.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public abstract class PipeRunnable implements Runnable {

	protected ForwardingServer forwarder;
	protected Socket from;
	protected Socket to;
	protected long timeout;

	protected static final int PLIST_SUPPORTED_VERSION = 1;
	protected static final int TYPE_PLIST = 8;

	public PipeRunnable(ForwardingServer forwarder, Socket from, Socket to) {
		// The default idle timeout is 5000 ms.
		this(forwarder, from, to, TimeUnit.SECONDS.toMillis(5)); //default timeout 5 seconds
	}

	public PipeRunnable(ForwardingServer forwarder, Socket from, Socket to, long timeout) {
		this.forwarder = forwarder;
		this.from = from;
		this.to = to;
		this.timeout = timeout;
	}

	/**
	 * On failure both sockets are closed and null is returned; run does not check for that null.
	 */
	protected InputStream getInputStream() {
		// Get the inputstream
		try {
			InputStream input = this.from.getInputStream();
			if (input != null) {
				return input;
			} else {
				closeSockets();
				return null;
			}
		} catch (IOException e) {
			closeSockets();
			return null;
		}
	}

	protected OutputStream getOutputStream() {
		// Get the outputstream
		try {
			OutputStream out = this.to.getOutputStream();
			if (out != null) {
				return out;
			} else {
				closeSockets();
				return null;
			}
		} catch (IOException e1) {
			closeSockets();
			return null;
		}
	}

	@Override
	public void run() {
		// Keep track of when the last package was sent
		long time = System.currentTimeMillis();
		boolean changed = true;
		// Get input and output stream
		InputStream input = getInputStream();
		OutputStream out = getOutputStream();
		while (forwarder.isAlive()) {
			try {
				// Read the package
				byte[] packetBuffer = new byte[4096];
				// Blocks until at least one byte, end of stream or an error arrives; each chunk is
				// at most 4096 bytes and is written out immediately.
				int bytesRead = input.read(packetBuffer);
				if (bytesRead > 0) {
					// Update the last activity
					changed = true;
					time = System.currentTimeMillis();
					// Write the outputstream
					out.write(packetBuffer, 0, bytesRead);
				}
				// Close the connection
				else if (bytesRead < 0) {
					closeSockets();
					return;
				} else if (!changed && time + this.timeout > System.currentTimeMillis()) {
					// Wait for the next activity
					Thread.sleep(500);
				}
			} catch (IOException | InterruptedException e) {
				closeSockets();
				return;
			}
		}
	}



	/**
	 * Each socket is closed in its own try, so a failure on from still lets to be closed.
	 */
	protected void closeSockets() {
		// Close from
		try {
			if (!this.from.isClosed()) {
				this.from.close();
			}
		} catch (Exception e) {
		}
		// Close to
		try {
			if (!this.to.isClosed()) {
				this.to.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverses the byte order; for example 0x01020304 becomes 0x04030201. The unsigned shift keeps
	 * the top byte from sign-extending.
	 */
	public static int littleToBig(int i) {
		final int b3 = ((i & 0x000000ff) << 24);
		final int b2 = ((i & 0x0000ff00) << 8);
		final int b1 = ((i & 0x00ff0000) >> 8);
		final int b0 = ((i & 0xff000000) >>> 24);
		return b3 | b2 | b1 | b0;
	}
}
