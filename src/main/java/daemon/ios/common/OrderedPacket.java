/*
 * Wraps one raw packet's bytes and can prefix them with a 16-byte header taken from the HeaderType
 * template. The length and tag fields are written into the header's own copy. containHeader
 * decides whether a header is present by comparing the leading length field with the array's total
 * size.
 */
package daemon.ios.common;

import java.io.Serializable;
import java.util.Arrays;

public class OrderedPacket implements Serializable{
	
	private static final long serialVersionUID = -575360318565875304L;

	/**
	 * types of packets, currently only usbmux is supported, but it should be possible
	 * to add more formats the list below
	 */
	public static enum HeaderType {
		
		USBMUXD(new byte[] { -8, 1, 0, 0, 1, 0, 0, 0, 8, 0, 0, 0, 1, 0, 0, 0 });
		
		private final byte[] header;
		
		HeaderType(byte [] header) {
			this.header = header;
		}
		
		public byte[] getHeader() {
			return header;
		}
	}
	
	private byte [] data;
	
	/**
	 * Reads four bytes as a big-endian int; for example 0,0,0,20 gives 20.
	 */
	private int getIntegerFromByte(byte[] byteArr) {
		 return ((byteArr[0] << 24) | ((byteArr[1] & 0xFF) << 16) | ((byteArr[2] & 0xFF) << 8) | (byteArr[3] & 0xFF));
	}
	
	public OrderedPacket() {
	}
	
	public OrderedPacket(byte [] data) {
		this.data = data;
	}
	
	public byte[] getData() {
		return data;
	}
	
	@Override
	public String toString() {
		return "OrderedPacket [data=" + new String(data) + "]";
	}
	
	/**
	 * Stores i low byte first, so 20 at offset 0 becomes 20,0,0,0.
	 */
	private void packInt(byte[] message, int offset, int i) {
		final byte b0 = (byte) (i & 0xff);
		final byte b1 = (byte) ((i & 0xff00) >> 8);
		final byte b2 = (byte) ((i & 0xff0000) >> 16);
		final byte b3 = (byte) ((i & 0xff000000) >> 24);

		message[offset + 3] = b3;
		message[offset + 2] = b2;
		message[offset + 1] = b1;
		message[offset + 0] = b0;
	}
	
	/**
	 * The template is copied so the shared enum array is never changed. Offset 0 receives the
	 * total length (payload plus 16) and offset 12 receives tag; the payload then follows the
	 * header.
	 */
	public void addHeader(int tag) {
		// add header if absent
		if (containHeader()) {
			return;
		}
		
		byte [] newData = new byte[data.length + HeaderType.USBMUXD.getHeader().length];
		byte [] header = Arrays.copyOf(HeaderType.USBMUXD.getHeader(), 16);
		
		packInt(header , 0, data.length + 16);
		packInt(header, 12, tag);
		
		for (int i = 0 ; i < HeaderType.USBMUXD.getHeader().length; i++) {
			newData[i] = header[i];
		}
		
		for (int i = 0 ; i < data.length; i++) {
			newData[i + HeaderType.USBMUXD.getHeader().length] = data[i];
		}
		
		this.data = newData;
		getSizeFromHeader();
	}
	
	public boolean containHeader() {
		if (data == null) {
			return false;
		}
			
		// A packet counts as headed when its first four bytes, read big-endian, equal the array
		// length. A null data array counts as having no header.
		return getSizeFromHeader() == data.length;
	}
	
	public int getSizeFromHeader() {
		return getIntegerFromByte(Arrays.copyOfRange(data, 0, 4));
	}
	
	/**
	 * Scans the first 20 bytes for the "<?" marker and returns everything before it. A marker at
	 * index 0 yields null. With no marker, the loop ends with index 19 and the first 19 bytes are
	 * returned.
	 */
	public byte[] getHeader() {
		
		int index = 0; 
		
		for (int i =0; i < 20; i++) {
			index = i;
			if (data[i] == '<' && data[i+1] == '?') {
				break;
			}
		}
		
		if (index == 0) {
			return null;
		}
		
		return Arrays.copyOfRange(data, 0, index);
	}
}
