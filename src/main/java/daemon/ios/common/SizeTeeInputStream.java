/*
 * Passes reads through to the wrapped stream and writes each byte that a read returns to the copy
 * stream, whether bytes are read singly or in bulk.
 */
package daemon.ios.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream that writes every byte it reads to a copy stream.
 */
public class SizeTeeInputStream extends FilterInputStream {

	private final OutputStream copy;

	public SizeTeeInputStream(InputStream in, OutputStream copy) {
		super(in);
		this.copy = copy;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1) {
			copy.write(b);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		// Only the n bytes actually read are copied. A -1 at end of stream, or 0 for a zero-length
		// request, writes nothing.
		if (n > 0) {
			copy.write(b, off, n);
		}
		return n;
	}
}
