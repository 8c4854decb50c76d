/*
 * Relays each accepted inbound connection to a fixed remote host and port over a new client
 * channel opened from the shared ClientSocketChannelFactory. Reading on the inbound side stays
 * paused until the outbound connect succeeds; then a trigger prefix built from mRemoteInnerPort is
 * written, followed by an optional initial message. After that, bytes flow both ways through the
 * two handlers, which pause and resume each other's reading under trafficLock whenever a peer's
 * write buffer fills or drains. Closing or failing either side flushes pending writes and then
 * closes the other side.
 */
package daemon.android;

import com.experitest.cloudagent.api.AgentManagementClientFactory;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

public class SimpleInboundHandler extends SimpleChannelUpstreamHandler {

	public static Logger _log = Logger.getLogger(SimpleInboundHandler.class);
	private final ClientSocketChannelFactory cf;
	private final String mRemoteHost;
	private final int mRemotePort;
	/**
	 * Used only to build the trigger prefix written first on each new outbound connection.
	 */
	private int mRemoteInnerPort;
	
	// This lock guards against the race condition that overrides the OP_READ flag incorrectly.
	final Object trafficLock = new Object();
	/**
	 * Volatile because init assigns it while other event callbacks read it; it stays null until
	 * init runs.
	 */
	private volatile Channel outboundChannel;
	/** Client bytes read before the trigger was written, such as a request sent ahead; guarded by trafficLock. */
	private ChannelBuffer mPending = ChannelBuffers.dynamicBuffer();
	/** Set under trafficLock once the trigger and the initial message are written. */
	private boolean mTriggered;

	public SimpleInboundHandler(ClientSocketChannelFactory cfactory, String remoteHost, int remotePort, int remoteInnerPort) {
		cf = cfactory;
		mRemoteHost = remoteHost;
		mRemotePort = remotePort;
		mRemoteInnerPort = remoteInnerPort;
	}

	/**
	 * No initial message is passed, so only the trigger prefix is written once connected.
	 */
	@Override
	public void channelOpen(final ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// Suspend incoming traffic until connected to the remote host.
		init(e.getChannel(), null);
	}

	/**
	 * Can also be called directly with a message, which is then sent right after the prefix.
	 * Inbound reading is disabled before the connect starts; bytes that were read already and reach
	 * messageReceived before the trigger is written are kept and sent right after it.
	 */
	public void init(final Channel inboundChannel, final byte[] message) {
		inboundChannel.setReadable(false);

		// Start the connection attempt.
		ClientBootstrap cb = new ClientBootstrap(cf);
		SimpleOutboundHandler outboundHandler = new SimpleOutboundHandler(inboundChannel);
		cb.getPipeline().addLast("handler", outboundHandler);

		ChannelFuture f = cb.connect(new InetSocketAddress(mRemoteHost, mRemotePort));

		// Taken from the pending future before the connect finishes, so close and interest events
		// can reach the outbound channel while it is still connecting.
		outboundChannel = f.getChannel();
		f.addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture future) throws Exception {
				if (future.isSuccess()) {
					// Connection attempt succeeded:
					//Write trigger to forwarder

					byte [] prefix = null;
					// If composing the trigger throws, the stack trace is printed, neither the
					// prefix nor the message is written and the inbound channel is closed.
					try {
						prefix = AgentManagementClientFactory.composeForwarderTrigger(mRemoteInnerPort);
					} catch (Exception e) {
						e.printStackTrace();
						inboundChannel.close();
						return ;
					}

					// The prefix is written before the message, and writes on one channel go out
					// in call order, so the remote side always sees the trigger first.
					ChannelBuffer buffPrefix = ChannelBuffers.copiedBuffer(prefix);
					synchronized (trafficLock) {
						future.getChannel().write(buffPrefix);
						if (message != null){
							ChannelBuffer buffMessage = ChannelBuffers.copiedBuffer(message);
							future.getChannel().write(buffMessage);
						}
						mTriggered = true;
						if (mPending.readable()) {
							future.getChannel().write(mPending);
						}
					}
					// Begin to accept incoming traffic only now, so that no client data is
					// written before the trigger.
					inboundChannel.setReadable(true);
				} else {
					// Close the connection if the connection attempt has failed.
					_log.error("could not open socket to " + mRemotePort, future.getCause());
					// Closing the inbound channel fires channelClosed, which passes the outbound
					// channel to closeOnFlush; that does nothing here because the channel never
					// connected.
					inboundChannel.close();
				}
			}
		});
	}

	@Override
	public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
		ChannelBuffer msg = (ChannelBuffer) e.getMessage();
		// The write and the readability check happen under the same lock as channelInterestChanged
		// in both handlers. This keeps a resume from the other side from being overwritten by a
		// stale pause, or the reverse.
		synchronized (trafficLock) {
			if (!mTriggered) {
				mPending.writeBytes(msg);
				return;
			}
			outboundChannel.write(msg);
			// If outboundChannel is saturated, do not read until notified in
			// OutboundHandler.channelInterestChanged().
			if (!outboundChannel.isWritable()) {
				e.getChannel().setReadable(false);
			}
		}
	}

	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// If inboundChannel is writable, notify the outboundChannel that it can resume reading from the proxied host.
		synchronized (trafficLock) {
			// The null check is needed because the setReadable(false) call in init can raise this
			// event before outboundChannel is assigned.
			if (e.getChannel().isWritable() && outboundChannel != null) {
				outboundChannel.setReadable(true);
			}
		}
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		if (outboundChannel != null) {
			// closeOnFlush lets data already queued on the outbound side finish sending before
			// that channel closes.
			closeOnFlush(outboundChannel);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		_log.error("Exception caught : ",e.getCause());
		closeOnFlush(e.getChannel());
	}

	/**
	 * An empty buffer is written and CLOSE is attached to its future, so the channel closes only
	 * after every earlier queued write completes. Channels that are not connected are left
	 * untouched.
	 */
	static void closeOnFlush(Channel ch) {
		if (ch.isConnected()) {
			ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}

	/**
	 * Inner class, so it shares trafficLock and closeOnFlush with the enclosing handler; one
	 * instance is bound to each inbound channel.
	 */
	public class SimpleOutboundHandler extends SimpleChannelUpstreamHandler {

		private final Channel inboundChannel;
		SimpleOutboundHandler(Channel inboundChannel) {
			this.inboundChannel = inboundChannel;
		}

		public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
			ChannelBuffer msg = (ChannelBuffer) e.getMessage();
			synchronized (trafficLock) {
				// Data from the remote host goes back to the client, and outbound reading pauses
				// while the inbound channel is saturated.
				inboundChannel.write(msg);
				// If inboundChannel is saturated, do not read until notified in
				// InboundHandler.channelInterestChanged().
				if (!inboundChannel.isWritable()) {
					e.getChannel().setReadable(false);
				}
			}
		}

		public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
			// If outboundChannel is writable, notify the inboundChannel that it can resume reading.
			synchronized (trafficLock) {
				// Once the outbound channel's writes drain, inbound reading resumes; this also
				// undoes the pause in the enclosing messageReceived.
				if (e.getChannel().isWritable()) {
					inboundChannel.setReadable(true);
				}
			}
		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
			closeOnFlush(inboundChannel);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
			_log.error("Exception caught : ", e.getCause());
			closeOnFlush(e.getChannel());
		}

	}

}
