/*
 * Immutable carrier for one queued message: the raw bytes, an optional device serial and a flag
 * asking for the connection to be closed. The two factories differ only in whether a serial is
 * set.
 */
package daemon.android;

/**
 * A queued message.
 * Contains the target/source device serial and the message to
 * be sent to or received from the device.
 */
public class TFMessage {
	private final String mDeviceSerial;
	private final byte[] mMessage;
	private boolean mCloseConnection;
	
	private TFMessage(String deviceSerial, byte[] message, boolean closeConnection) {
		mDeviceSerial = deviceSerial;
		mMessage = message;
		mCloseConnection = closeConnection;
	}
	
	public boolean closeConnection() {
		return mCloseConnection;
	}

	public String getDeviceSerial() {
		return mDeviceSerial;
	}

	public byte[] getMessage() {
		return mMessage;
	}
	
	/**
	 * True only for instances built with the two-argument newInstance, which sets no serial.
	 */
	public boolean isEmptyTarget() {
		return mDeviceSerial == null;
	}


	public static TFMessage newInstance(byte[] message, boolean closeConnection) {
		return new TFMessage(null, message, closeConnection);
	}

	public static TFMessage newInstance(String toSerial, byte[] message, boolean closeConnection) {
		return new TFMessage(toSerial, message, closeConnection);
	}
}
