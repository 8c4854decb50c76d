package daemon;

/**
 * Serves the local side of a remote device: Android's ADB server port or iOS's usbmuxd socket.
 */
public interface ForwarderHandler {

	void start(String udid, String remoteAddress, int remotePort);

	void stop();
}
