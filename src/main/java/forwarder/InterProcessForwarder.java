/*
 * Runs a tunnel through a separate daemon process on localhost instead of relaying bytes itself.
 * bind opens a socket to the daemon, sends a serialized start command and starts a thread that
 * sends a heartbeat every second; close sends a stop command and shuts that thread down. Writes to
 * the shared ObjectOutputStream are synchronized on it, so heartbeat and stop objects never
 * interleave. validateDaemonStatus is a separate static probe that checks whether the daemon
 * answers within five seconds.
 */
package forwarder;

import cli.DaemonIsNotRunningException;

import daemon.Daemon;
import daemon.DaemonData;
import daemon.ios.common.ForwardingServer;
import daemon.ios.common.OrderedPacket;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class InterProcessForwarder implements ForwardingServer {
	private static Logger _log = Logger.getLogger(Forwarder.class);
	private Socket socket;
	private ObjectOutputStream objectOutputStream;
	private Thread hbThread;
	/**
	 * Set true by bind and false by close; the heartbeat loop runs only while it stays true.
	 */
	private AtomicBoolean continueRunning = new AtomicBoolean();
	private String id;
	private String deviceType;
	private int agentPort;

	public InterProcessForwarder(final String id, final int port, final String deviceType) {
		continueRunning.set(false);
		this.id = id;
		this.agentPort = port;
		this.deviceType = deviceType;
	}

	@Override
	public void close() throws IOException {
		// close needs bind to have run first, since it uses the stream, thread and socket that
		// bind creates.
		DaemonData stop = DaemonData.createStopCommand("", this.agentPort, this.id, this.deviceType);
		synchronized (objectOutputStream) {
			objectOutputStream.writeObject(stop);
			objectOutputStream.flush();
		}
		continueRunning.set(false);
		try {
			// The one-second pause matches the heartbeat interval, which gives the loop a chance
			// to see the cleared flag before it is interrupted and the socket is closed.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		hbThread.interrupt();
		socket.close();
	}

	@Override
	public synchronized void bind(SocketAddress local, SocketAddress remote) throws IOException {
		socket = new Socket("localhost", Daemon.DAEMON_PORT);

		objectOutputStream = new ObjectOutputStream(socket.getOutputStream());
		continueRunning.set(true);
		DaemonData start = DaemonData.createStartCommand(((InetSocketAddress) remote).getHostName(), this.agentPort,
				this.id, this.deviceType);
		objectOutputStream.writeObject(start);
		objectOutputStream.flush();

		hbThread = new Thread(new Runnable() {

			public void run() {
				try {
					// Sends one heartbeat per second while the flag is set; the shared lock keeps
					// each object's bytes whole next to a stop command written by close.
					while (continueRunning != null && continueRunning.get()) {
						DaemonData hb = DaemonData.createHeartbeatCommand("", agentPort, id, deviceType);
						synchronized (objectOutputStream) {
							objectOutputStream.writeObject(hb);
							objectOutputStream.flush();
						}
						Thread.sleep(1000);
					}
				} catch (SocketException e) {
					_log.warn("Daemon was closed unexpectedly", e);
					closeSocketQuietly();
					// Any failure closes the socket, which makes isAlive return false, and ends
					// the thread with an unchecked exception.
					throw new RuntimeException("remote debugging daemon was closed unexpected", e);
				} catch (IOException | InterruptedException e) {
					_log.warn(e);
					closeSocketQuietly();
					throw new RuntimeException(e);
				}
			}

		});

		hbThread.start();

	}

	@Override
	public OrderedPacket filter(OrderedPacket packet) {
		return packet;
	}

	@Override
	public boolean isAlive() {
		return continueRunning.get() && socket.isConnected() && !socket.isClosed();
	}

	private static boolean isDaemonResponseClass(String name) {
		// Limits which classes the probe's ObjectInputStream will resolve to DaemonData itself and
		// names under daemon., java.lang. or java.util.; anything else is rejected with
		// InvalidClassException.
		return name.equals(DaemonData.class.getName()) || name.startsWith("daemon.")
				|| name.startsWith("java.lang.") || name.startsWith("java.util.");
	}

	private void closeSocketQuietly() {
		try {
			socket.close();
		} catch (IOException e1) {
			_log.warn(e1);
		}
	}
	
	public static void validateDaemonStatus() throws IOException {
		final int timeout = 5;
		ExecutorService executor = Executors.newSingleThreadExecutor();
		
		Callable<Void> actionCallable = new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				// A test command with the daemon port and a null id; a running daemon is expected
				// to reply with that same port and a null id.
				DaemonData status = DaemonData.createTestCommand(null, Daemon.DAEMON_PORT, null, null);

				try (final Socket socket = new Socket("localhost", Daemon.DAEMON_PORT)) {
					try (final ObjectOutputStream objectOutputStream = new ObjectOutputStream(socket.getOutputStream())) {
						objectOutputStream.writeObject(status);
						DaemonData data = null;
						try (final ObjectInputStream inputStream = new ObjectInputStream(socket.getInputStream()) {
							@Override
							protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
								if (!isDaemonResponseClass(desc.getName())) {
									throw new InvalidClassException(desc.getName(), "unexpected class in daemon response");
								}
								return super.resolveClass(desc);
							}
						}) {
							data = (DaemonData) inputStream.readObject();
						} catch (ClassNotFoundException e) {
							_log.error("The class was not found during serialization");
						}
						// A missing class leaves data null, which fails this check like any wrong
						// reply.
						if (data == null || data.getPort() != Daemon.DAEMON_PORT || data.getId() != null) {
							throw new DaemonIsNotRunningException();
						}
					}
				} catch (IOException e) {
					throw new DaemonIsNotRunningException();
				}
				return null;
			}
		};
		Future<Void> future = executor.submit(actionCallable);

		try {
			// Waits at most 5 seconds; a timeout, an interruption or any failure inside the probe
			// all surface as DaemonIsNotRunningException.
			future.get(timeout, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			future.cancel(true);
			throw new DaemonIsNotRunningException();
		} catch (InterruptedException | ExecutionException e) {
			throw new DaemonIsNotRunningException();
		} finally {
			// shutdownNow interrupts the probe thread if it is still running, so no worker
			// outlives the call.
			executor.shutdownNow();
		}

	}
}
