package daemon.android;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class ADBFrameDecoderHandler extends FrameDecoder {

	private static final int LOADSIZE_LEN = 4;
	private int mSize = LOADSIZE_LEN;

	private long byteArrToLong(ChannelBuffer cb){
		cb.markReaderIndex();
		String loadLen = new String(cb.readBytes(LOADSIZE_LEN).array());
		//reverting changes to reader index since it was only a peek 
		cb.resetReaderIndex();
		return Long.parseLong(loadLen, 16);
	}
	
	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {

		//wait for at least mSize bytes
		if(buffer.readableBytes() < mSize){
			return null;
		}

		if (mSize == LOADSIZE_LEN){
			//the first four hex chars give the payload length
			mSize +=byteArrToLong(buffer);	
			return buffer.readableBytes() >=	mSize ? readFrame(buffer) : null;
		}
		else {
			return readFrame(buffer);
		}
	}

	/** reads the frame of mSize bytes; the bytes after it start the next frame */
	private ChannelBuffer readFrame(ChannelBuffer buffer) {
		ChannelBuffer frame = buffer.readBytes(mSize);
		mSize = LOADSIZE_LEN;
		return frame;
	}

	
}
