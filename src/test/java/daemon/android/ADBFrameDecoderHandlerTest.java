/*
 * Checks that ADBFrameDecoderHandler splits a buffer holding two adb requests into two frames,
 * each with its hex length prefix, and passes on both.
 */
package daemon.android;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.jupiter.api.Test;

/** The first adb request of a connection, cut from what the client sent. */
class ADBFrameDecoderHandlerTest {

	@Test
	void aRequestThatArrivesWithTheNextOneIsPassedOnAtOnce() {
		DecoderEmbedder<ChannelBuffer> decoder = new DecoderEmbedder<>(new ADBFrameDecoderHandler());
		// 0x0c is 12, the length of host:version, and 0x11 is 17, the length of host:transport:A1.
		decoder.offer(ChannelBuffers.copiedBuffer("000chost:version0011host:transport:A1", StandardCharsets.US_ASCII));
		assertEquals("000chost:version", decoder.poll().toString(StandardCharsets.US_ASCII));
		assertEquals("0011host:transport:A1", decoder.poll().toString(StandardCharsets.US_ASCII));
	}
}
