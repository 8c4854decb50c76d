/*
 * Creates a fresh pipeline for every accepted channel, holding one new SimpleInboundHandler. A new
 * handler is needed each time because it keeps per-connection state in its outboundChannel field.
 * All handlers share the same client channel factory and the same remote host, port and inner
 * port.
 */
package daemon.android;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

public class SimplePipelineFactory implements ChannelPipelineFactory {

	private final ClientSocketChannelFactory cf;
	private final String remoteHost;
	private final int remotePort;
	private int remoteInnerPort;


	public SimplePipelineFactory(ClientSocketChannelFactory cf,
								 String remoteHost, int remotePort, int remoteInnerPort) {
		this.cf = cf;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.remoteInnerPort = remoteInnerPort;
	}

	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline p = Channels.pipeline();
		SimpleInboundHandler sih = new SimpleInboundHandler(cf, remoteHost, remotePort, remoteInnerPort);
		p.addLast("handler", sih);
		return p;
	}

}
