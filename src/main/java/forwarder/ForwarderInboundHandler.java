/*
 * Handles one accepted local connection. When the connection opens, reading is paused and a client
 * connection to the remote target is made with an OutboundHandler on it. A trigger built from the
 * inner port is written first, and only then does reading resume. After that, local bytes are
 * written to the outbound channel while OutboundHandler writes remote bytes back. Both sides share
 * trafficLock, and each pauses reading on one channel while the other is saturated. Closing either
 * side closes the other after pending writes flush.
 */
package forwarder;

import com.experitest.cloudagent.api.AgentManagementClientFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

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
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

class ForwarderInboundHandler extends SimpleChannelUpstreamHandler {

    public static Logger _log = Logger.getLogger(ForwarderInboundHandler.class);

    private final ClientSocketChannelFactory cf;
    private final String remoteHost;
    private final int remotePort;
    private final boolean logTraffic;
    /**
     * forwarderLastUsedTime is the counter shared by the whole Forwarder, while lastUsedTime
     * belongs to this connection only; OutboundHandler also updates both.
     */
    AtomicLong forwarderLastUsedTime;
    AtomicLong lastUsedTime;
    final Object trafficLock = new Object();
    /**
     * Volatile because it is set on the thread calling channelOpen and read from I/O and listener
     * threads.
     */
    private volatile Channel outboundChannel;
	private int mRemoteInnerPort;

	public ForwarderInboundHandler(ClientSocketChannelFactory cf, String remoteHost, int remotePort, int remoteInnerPort, AtomicLong lastUsedTime, ChannelGroup channels, boolean logTraffic) {
		this(cf, remoteHost, remotePort, lastUsedTime, channels, logTraffic);
        // When built through this constructor, the inner port is set after the delegate runs; the
        // other constructor leaves it at 0.
        this.mRemoteInnerPort = remoteInnerPort;
    }

    public ForwarderInboundHandler(ClientSocketChannelFactory cf, String remoteHost, int remotePort, AtomicLong lastUsedTime, ChannelGroup channels, boolean logTraffic) {
        this.cf = cf;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        forwarderLastUsedTime = lastUsedTime;
        this.lastUsedTime = new AtomicLong();
        this.logTraffic = logTraffic;
    }

    ChannelGroup getChannels() {
        return null;
    }

    @Override
    public void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        final Channel inboundChannel = e.getChannel();
        forwarderLastUsedTime.set(System.currentTimeMillis());
        lastUsedTime.set(System.currentTimeMillis());
        // Local reads stay off until the remote connection exists and the trigger is written, so
        // no client bytes can be sent ahead of it.
        inboundChannel.setReadable(false);

        // Start the connection attempt.
        final ClientBootstrap cb = new ClientBootstrap(cf);

        final OutboundHandler outboundHandler = new OutboundHandler(this, e.getChannel(), logTraffic);
        cb.getPipeline().addLast("handler", outboundHandler);

        ChannelFuture f = cb.connect(new InetSocketAddress(remoteHost,remotePort));

        // Stored before the connect completes, so channelClosed and channelInterestChanged can
        // reach it even while the connection is still being made.
        outboundChannel = f.getChannel();

        ChannelFutureListener connFutureListener = new ChannelFutureListener() {
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isSuccess()) {

                    _log.info("Begin to accept incoming traffic for local port " + ForwarderInboundHandler.this.remotePort + ":" + outboundChannel);

                    byte[] prefix = null;
						try {
							prefix = AgentManagementClientFactory.composeForwarderTrigger(mRemoteInnerPort);
						} catch (Exception e) {
							e.printStackTrace();
							// Without a trigger the remote side gets nothing, and closing the
							// local channel also closes the outbound one through channelClosed.
							inboundChannel.close();
							return;
						}
						
                    final ChannelBuffer buffPrefix = ChannelBuffers.copiedBuffer(prefix);
					// Written before reads resume, so the trigger bytes always come before any
					// relayed data on this connection.
					future.getChannel().write(buffPrefix);

                    // Connection attempt succeeded and the trigger is written first:
                    // Begin to accept incoming traffic.
                    inboundChannel.setReadable(true);
                } else {
                    // Close the connection if the connection attempt has failed.
                    _log.error("could not open socket to " + ForwarderInboundHandler.this.remotePort, future.getCause());
                    // Closing the local channel ends the client's connection; channelClosed then
                    // finds outboundChannel not connected and does nothing more.
                    inboundChannel.close();
                }
            }
        };

        f.addListener(connFutureListener);
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        final ChannelBuffer msg = (ChannelBuffer) e.getMessage();
        forwarderLastUsedTime.set(System.currentTimeMillis());
        lastUsedTime.set(System.currentTimeMillis());

        synchronized (trafficLock) {
            // Starting to pass the traffic
            final ChannelBuffer cbuffer = ChannelBuffers.copiedBuffer(msg.array());
            outboundChannel.write(cbuffer);

            // If outboundChannel is saturated, do not read until notified in
            // OutboundHandler.channelInterestChanged().
            if (!outboundChannel.isWritable()) {
                e.getChannel().setReadable(false);
            }
        }
    }

    @Override
    public void channelInterestChanged(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {

        synchronized (trafficLock) {
            // Resumes reading from the remote once this local channel can take writes again,
            // undoing the pause set in OutboundHandler. The null check covers events that arrive
            // before channelOpen stores the outbound channel.
            if (e.getChannel().isWritable() && outboundChannel != null) {
                outboundChannel.setReadable(true);
            }
        }
    }

    @Override
    public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        if (outboundChannel != null) {
            closeOnFlush(outboundChannel);
        }
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
        _log.error("Exception caught : ", e.getCause());
        closeOnFlush(e.getChannel());
    }

    /**
     * Closes the specified channel after all queued write requests are flushed.
     *
     * @param ch
     */
    static void closeOnFlush(Channel ch) {
        // A channel that is not connected is left as it is. Otherwise the empty write queues
        // behind earlier writes, and its CLOSE listener closes the channel once they complete.
        if (ch.isConnected()) {
            ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
