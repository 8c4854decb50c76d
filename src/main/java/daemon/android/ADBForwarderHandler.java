/*
 * Runs one process-wide ADB proxy on adb's server port 5037. When the first remote-debug device is
 * added, it kills the local adb server and binds a Netty listener there. Each accepted connection
 * gets a frame decoder, a shared ordered executor and a mux handler that share the device state,
 * parser and outgoing client factory. Devices sit in mState with an agent management client for
 * their agent address. stop clears and replaces state and parser, closes the listener and restarts
 * the local adb server.
 */
package daemon.android;

import com.experitest.cloudagent.api.AgentManagementClientFactory;
import com.experitest.cloudagent.api.AgentManagementService;

import daemon.ForwarderHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

import utils.OSDetector;
import utils.SleepingBeauty;
import utils.Utils;

public class ADBForwarderHandler implements ForwarderHandler {
	public final static String MUX_HANDLER_NAME = "mux";
	public final static String FRAME_DECODER_HANDLER_NAME = "decoder";
	public static final String EXECUTOR_HANDLER_NAME = "executor";
	public static final int ADB_SERVER_PORT = 5037;
	protected static Logger mLog = Logger.getLogger(ADBForwarderHandler.class);
	public static boolean logTraffic = false;
	protected static volatile ADBForwarderHandler mInstance;
	private ServerBootstrap bootstrap;
	private ClientSocketChannelFactory clientFactory;
	private ExecutorService clientBossExecutor;
	private ExecutorService bossExecutor;
	private ExecutorService clientExecutor;
	private ExecutorService workerExecutor;
	private Channel mServerChannel;

	private ExecutionHandler executionHandler;

	private static final String TUNNEL_NAME = "ADB MUX FORWARDER";

	/**
	 * Public so the connection layer can count devices; pipelines built after stop replaces it see
	 * the new instance, because the pipeline factory reads the field each time.
	 */
	public ADBState mState = new ADBState();
	protected ADB32ProtocolParser mParser = new ADB32ProtocolParser(Utils.getAdbPath());

	/**
	 * The class lock is taken only while no instance exists; the inner check stops two racing
	 * callers from building two.
	 */
	public static ADBForwarderHandler getInstance() {
		if (mInstance == null) {
			synchronized (ADBForwarderHandler.class) {
				if (mInstance == null) {
					mInstance = new ADBForwarderHandler();
				}
			}
		}
		return mInstance;
	}

	private Thread monitor = null;

	/**
	 * Called by start for the first device only. Each pool has no core threads, no upper bound and
	 * a hand-off queue, so each task gets a thread at once and idle threads end after 60 seconds.
	 */
	public void bind() {
		String threadNamePrefix = TUNNEL_NAME + ":" + ADB_SERVER_PORT;
		bossExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), new CustomizableThreadFactory(threadNamePrefix
						+ " srv bos "));

		clientExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), new CustomizableThreadFactory(threadNamePrefix
						+ " srv cli "));

		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(bossExecutor,
				clientExecutor));

		clientBossExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), new CustomizableThreadFactory(threadNamePrefix
						+ " wrk bos "));
		workerExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), new CustomizableThreadFactory(threadNamePrefix
						+ " wrk cli "));

		clientFactory = new NioClientSocketChannelFactory(clientBossExecutor, workerExecutor);
		// Shared by every pipeline: 16 threads and 1048576-byte per-channel and total limits, with
		// each channel's events kept in order.
		executionHandler = new ExecutionHandler(new OrderedMemoryAwareThreadPoolExecutor(16, 1048576L, 1048576L));
		
		// The local adb server must go before its port can be taken, and the one-second pause
		// below comes before the bind.
		killLocalAdbProcess();

		// The mux handler removes the decoder on its first message, so only the first request is
		// framed here.
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() throws Exception {

				ChannelPipeline p = Channels.pipeline();
				p.addLast(FRAME_DECODER_HANDLER_NAME, new ADBFrameDecoderHandler());
				p.addLast(ADBForwarderHandler.EXECUTOR_HANDLER_NAME, executionHandler);
				p.addLast(MUX_HANDLER_NAME, new ADBMuxInboundHandler(clientFactory, mState, mParser));
				return p;
			}
		});
		try {
			SleepingBeauty.sleep(1000);
			mServerChannel = bootstrap.bind(new InetSocketAddress(ADB_SERVER_PORT));
		} catch (Exception e) {
			mLog.error("Error: " + e.getMessage());
			throw new RuntimeException("Failed to bind ADB port " + ADB_SERVER_PORT, e);
		}

	}

	/**
	 * Sets status of device by sn with current status (online, offline, etc.).
	 * Updates status in internal device list.
	 */
	public void updateStatus(String sn, String newStatus) {
		// Unknown serials are ignored, and newStatus must not be null; "open" or "ready" set
		// online, "unauthorized" its own state, any other value offline.
		ARDevice myDevice = mState.getDevice(sn);
		if (myDevice == null) {
			return;
		}
		if (newStatus.equals("open") || newStatus.equals("ready")) {
			myDevice.setOnline();
		} else if (newStatus.equals("unauthorized")) {
			myDevice.setUnauthorized();
		} else {
			myDevice.setOffline();
		}
	}

	/**
	 * Does nothing before bind. The await blocks until the listener is shut; the resource releases
	 * run on a new thread so the caller doesn't wait.
	 */
	protected void close() {
		if (bootstrap != null) {
			if (mServerChannel != null) {
				try {
					ChannelFuture channelFuture = mServerChannel.close().await();
					if (!channelFuture.isSuccess()) {
						mLog.error("error closing server channel", channelFuture.getCause());
					}
				} catch (InterruptedException e) {
					mLog.error("error closing server channel", e);
				}
			}

			// released as they are now, since a start right after this stop makes new ones
			final ExecutionHandler executionHandler = this.executionHandler;
			final ClientSocketChannelFactory clientFactory = this.clientFactory;
			final ServerBootstrap bootstrap = this.bootstrap;
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					executionHandler.releaseExternalResources();
					clientFactory.releaseExternalResources();
					bootstrap.releaseExternalResources();
				}
			};
			new Thread(runnable).start();
		}
	}

	public boolean isDeviceGrabbed(String sn) {
		if (mState == null) {
			return false;

		}
		return mState.getDevice(sn) != null;
	}

	public synchronized void removeDevice(String sn) {
		mState.removeDevice(sn);
	}

	@Override
	public synchronized void start(String udid, String remoteAddress, int remotePort) {
		if (udid == null) {
			throw new RuntimeException("Device wasn't set");
		}
		mLog.info(String.format("Adding device[%s] for remote debug", udid));
		if (isDeviceGrabbed(udid)) {
			throw new RuntimeException("Device " + udid + " is already under remote debug");
		}


		try {
			AgentManagementService service = AgentManagementClientFactory.create(remoteAddress, remotePort, 30000, false);
			mState.addDevice(udid, ARDevice.RemotePurpose.DEBUG, service, remoteAddress, remotePort);
			// Later devices share the listener already bound. Any failure here, from the agent
			// client, adding or binding, is rethrown with the one port-in-use message below,
			// without the original exception.
			if (mState.getDevicesCount() == 1) {
				bind();
			}
		} catch (Exception e) {
			String msg = String.format("ADB port is currently in use. Please re-start the remote-debugging service and try again", udid);
			throw new RuntimeException(msg);
		}

	}

	/**
	 * On macOS adb is asked to quit and awaited; elsewhere every adb.exe task is force-killed. A
	 * launch failure aborts bind.
	 */
	private void killLocalAdbProcess() {
		try {
			if (OSDetector.isOsx()) {
				Process p = new ProcessBuilder(Utils.getAdbPath(), "kill-server").directory(null)
						.start();
				try {
					p.waitFor();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				killAllTasks("adb.exe");
			}
		} catch (IOException e) {
			String msg = "ADB port is currently in use. ";
			msg += " Please close all programs which uses it and try again.";
			mLog.error(msg, e);
			throw new RuntimeException(msg);
		}

	}

	/**
	 * On macOS a trailing .exe is dropped, so "adb.exe" becomes "adb". Merged output is read to
	 * the end and logged, and every failure is only logged.
	 */
	public static void killAllTasks(String taskName) {
		try {
			ProcessBuilder pb = null;
			if (!OSDetector.isOsx()) {
				pb = new ProcessBuilder("cmd.exe", "/C", "taskkill", "/F", "/IM", taskName);
			} else {
				if (taskName.endsWith(".exe")) {
					taskName = taskName.substring(0, taskName.length() - 4);
				}
				pb = new ProcessBuilder("/usr/bin/killall", "-9", "-d", taskName);
			}
			pb.redirectErrorStream(true);
			Process p = pb.start();
			InputStream in = p.getInputStream();
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				sb.append((char) c);
			}
			mLog.debug(sb.toString());
			in.close();
		} catch (Exception e) {
			mLog.error("Got an exception.", e);
		}
	}

	@Override
	public void stop() {
		// Open connections keep the old state and parser; the fresh ones below serve the next
		// start.
		for (ARDevice d : mState.getDevices()) {
			removeDevice(d.getSerialNumber());
		}
		mParser = new ADB32ProtocolParser(Utils.getAdbPath());
		mState = new ADBState();
		close();

		// Adb start-server is awaited, and a failure is only logged as a warning.
		startLocalAdbServer();
	}

	private void startLocalAdbServer() {
		try {
			Process p = new ProcessBuilder(Utils.getAdbPath(), "start-server").directory(null)
					.start();
			p.waitFor();
		} catch (Exception e) {
			mLog.warn("Failed to start local adb server", e);

		}
	}


}
