/*
 * Builds the Netty pipeline for each connection the Forwarder accepts. Each pipeline gets one
 * fresh ForwarderInboundHandler, which is handed the client socket factory, the remote target, the
 * inner port and the state shared by the whole forwarder.
 */
package forwarder;

import java.util.concurrent.atomic.AtomicLong;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

/**
 * A facility for channel handling
 */
class ForwardPipelineFactory implements ChannelPipelineFactory {

	private final ClientSocketChannelFactory cf;
	private final String remoteHost;
	private final int remotePort;
	/**
	 * Shared with the owning Forwarder, so every handler made here updates this same counter.
	 */
	private AtomicLong lastUsedTime;
	private ChannelGroup channels;
	private int remoteInnerPort;

	public ForwardPipelineFactory(ClientSocketChannelFactory cf, String remoteHost, int remotePort, int remoteInnerPort, AtomicLong lastUsedTime, ChannelGroup channels) {
		this.cf = cf;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.remoteInnerPort = remoteInnerPort;
		this.lastUsedTime = lastUsedTime;
		this.channels = channels;
	}

	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline p = Channels.pipeline();
		// Forwarder.logTraffic is read here for each new pipeline, so changing it only affects
		// connections accepted afterwards.
		p.addLast("handler", new ForwarderInboundHandler(cf, remoteHost, remotePort, remoteInnerPort, lastUsedTime, channels, Forwarder.logTraffic));
		return p;
	}
}
