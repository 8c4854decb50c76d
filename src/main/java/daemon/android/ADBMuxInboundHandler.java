package daemon.android;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

/**
 * Handles ADB requests of a single connection, one message at a time.
 * Requests are answered locally, or the connection is handed over to
 * the remote device once a request targets it.
 */
public class ADBMuxInboundHandler extends SimpleChannelUpstreamHandler {
	public static Logger mLog = Logger.getLogger(ADBMuxInboundHandler.class);
	private final ClientSocketChannelFactory mChannelFactory;
	final Object trafficLock = new Object();
	private IADBState mADBState;
	private ADB32ProtocolParser mParser;
	/** the device that a host:tport request of this connection chose; answered here */
	private String mTransportSerial;

	
	public ADBMuxInboundHandler(ClientSocketChannelFactory channelFactory, IADBState state,
			ADB32ProtocolParser parser) {
		mChannelFactory = channelFactory;
		mADBState = state; 
		mParser = parser;
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent evt) throws Exception {
		synchronized (trafficLock) {
			try {
				ChannelBuffer msg = (ChannelBuffer)evt.getMessage();
				if (evt.getChannel().getPipeline().get(ADBForwarderHandler.FRAME_DECODER_HANDLER_NAME) != null) {
					evt.getChannel().getPipeline().remove(ADBForwarderHandler.FRAME_DECODER_HANDLER_NAME);
				}

				String strMessage = new String (msg.array());
				if (mTransportSerial != null) {
					strMessage = ADB32ProtocolParser.onTransport(mTransportSerial, strMessage);
				}
				ADB32ProtocolParser.ADB32Policy policy  = mParser.parse(strMessage);
				Iterator<TFMessage> it = policy.execute(strMessage, mADBState);
				while (it.hasNext()) {
					TFMessage tm = it.next();
					if (!evt.getChannel().isConnected()) {
						break;
					}
					if (tm != null) {
						if (!tm.isEmptyTarget()) {
							if (strMessage.startsWith("host:tport:", 4)) {
								// kept here, for a following host request such as forward
								mTransportSerial = tm.getDeviceSerial();
								evt.getChannel().write(ChannelBuffers.copiedBuffer(ADB32ProtocolParser.TPORT_ANSWER));
							} else {
								setupRemoteConnectionHandler(evt.getChannel(), tm);
							}
							break;
						}
						ChannelBuffer buff = ChannelBuffers.copiedBuffer(tm.getMessage());
						if (tm.closeConnection()) {
							evt.getChannel().write(buff).addListener(ChannelFutureListener.CLOSE);
							break;
						} else {
							evt.getChannel().write(buff);
						}
					}
				}
			} catch (Exception e) {
				mLog.error("Failed to handle incoming data", e);
			}
		}
	}

	private void setupRemoteConnectionHandler(Channel c, TFMessage tfm) {
		ARDevice arDevice = mADBState.getDevice(tfm.getDeviceSerial());
		String remoteHost = arDevice.getRemoteAddress();
		int remotePort =arDevice.getRemotePort();
		int remoteInnerPort = arDevice.getRemoteInnerPort();

		SimpleInboundHandler simpleInHandler = new SimpleInboundHandler(mChannelFactory,remoteHost, remotePort, remoteInnerPort);
		c.getPipeline().addLast("Simple-Inbound-Handler", simpleInHandler);
		if (mTransportSerial != null) {
			// the client had its transport answer already: drop the agent's OKAY to the transport
			c.getPipeline().addFirst("Transport-Answer-Skipper", new SkipHandler(4));
		}
		c.getPipeline().remove(this);
		c.getPipeline().remove(ADBForwarderHandler.EXECUTOR_HANDLER_NAME);
		simpleInHandler.init(c, tfm.getMessage());
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		mLog.error("Exception caught : ", e.getCause());
		// Close the connection when an exception is raised.
		closeOnFlush(e.getChannel());

	}

	/** drops the first bytes written to the client */
	private static class SkipHandler extends SimpleChannelDownstreamHandler {
		private int mSkip;

		SkipHandler(int skip) {
			mSkip = skip;
		}

		@Override
		public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
			ChannelBuffer buff = (ChannelBuffer) e.getMessage();
			int n = Math.min(mSkip, buff.readableBytes());
			buff.skipBytes(n);
			mSkip -= n;
			super.writeRequested(ctx, e);
		}
	}

	/**
	 * Closes the specified channel after all queued write requests are flushed.
	 */
	static void closeOnFlush(Channel ch) {
		if (ch.isConnected()) {
			ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}
	
}
