/*
 * Relays bytes from the remote connection back to the local channel for one
 * ForwarderInboundHandler, sharing its timestamps and trafficLock. It mirrors that handler's flow
 * control: it pauses the remote side when the local channel is saturated, and resumes reading the
 * local side when the remote channel can be written again.
 */
package forwarder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

class OutboundHandler extends SimpleChannelUpstreamHandler {

    private final Channel inboundChannel;
    private ForwarderInboundHandler forwarderInboundHandler;
    private final boolean logTraffic;

    OutboundHandler(ForwarderInboundHandler forwarderInboundHandler, Channel inboundChannel, boolean logTraffic) {
        this.forwarderInboundHandler = forwarderInboundHandler;
        this.inboundChannel = inboundChannel;
        this.logTraffic = logTraffic;
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        final ChannelBuffer msg = (ChannelBuffer) e.getMessage();
        // lazySet keeps the timestamp update cheap on this path; readers may see the new value
        // slightly later.
        forwarderInboundHandler.forwarderLastUsedTime.lazySet(System.currentTimeMillis());
        forwarderInboundHandler.lastUsedTime.lazySet(System.currentTimeMillis());

        if (logTraffic) {
            // Decodes the buffer's whole backing array with the platform default charset, so
            // binary traffic prints as unreadable text.
            System.out.println(e.getChannel() + " <<< " + new String(msg.array()));
        }

        synchronized (forwarderInboundHandler.trafficLock) {
            // The received buffer is passed on as is, without the copy made in the inbound
            // direction.
            inboundChannel.write(msg);

            // If inboundChannel is saturated, do not read until notified in
            // ForwarderInboundHandler.channelInterestChanged().
            if (!inboundChannel.isWritable()) {
                e.getChannel().setReadable(false);
            }
        }
    }

    @Override
    public void channelInterestChanged(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        synchronized (forwarderInboundHandler.trafficLock) {
            if (e.getChannel().isWritable()) {
                // The outbound channel is writable again, so read more from inboundChannel.
                inboundChannel.setReadable(true);
            }
        }
    }

    @Override
    public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        // The remote side has closed, so the local channel closes once its queued writes flush.
        ForwarderInboundHandler.closeOnFlush(inboundChannel);
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
        ForwarderInboundHandler._log.error("Exception caught : ", e.getCause());
        ForwarderInboundHandler.closeOnFlush(e.getChannel());
    }
}
