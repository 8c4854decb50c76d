package daemon.android;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * represents a tunnel between A-B where A is the local machine and B is a
 * remote machine that has adb installed and has a device connected.
 * 
 */
public class DoubleForwarder implements IDoubleForwarder<String, String> {
	private Logger mLog = Logger.getLogger(DoubleForwarder.class);
	private final ARDevice mRDevice;
	private final EndPoint mLocalEP;
	private final EndPoint mRemoteEP;
	private SimpleForwarder mLocalForwarder;
	private EndPoint mRemoteInnerListenEP;

	public static class EndPoint implements IEndPoint<String, String> {

		private final String mType;
		private final String mValue;

		@Override
		public String getType() {
			return mType;
		}

		@Override
		public String getValue() {
			return mValue;
		}

		public EndPoint(String type, String value) {
			mType = type;
			mValue = value;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof EndPoint)) {
				return false;
			}
			if (this == obj) {
				return true;
			}

			EndPoint other = (EndPoint) obj;
			return same(mType, other.mType) && same(mValue, other.mValue);
		}

		@Override
		public String toString() {
			return mType + ':' + mValue;
		}

	}

	private static boolean same(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	public DoubleForwarder(ARDevice device, EndPoint localEP,
			EndPoint remoteEP) {
		mRDevice = device;
		mLocalEP = localEP;
		mRemoteEP = remoteEP;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof DoubleForwarder)) {
			return false;
		}
		if (this == obj)
			return true;
		DoubleForwarder other = (DoubleForwarder) obj;
		return same(mRDevice, other.mRDevice) && same(mLocalEP, other.mLocalEP)
				&& same(mRemoteEP, other.mRemoteEP);
	}

	@Override
	public void start() {
		if (!startRemoteADBForwarder())
			return;

		startLocalForwarder();
	}

	@Override
	public void stop() {
		// 1. stop local forwarder
		stopLocalForwarder();
		// 2. stop remote inner forwarder
		stopRemoteADBForwarder();
	}

	@Override
	public EndPoint getLocalEndPoint() {
		return mLocalEP;
	}

	@Override
	public EndPoint getRemoteEndPoint() {
		return mRemoteEP;
	}

	/** signals the local Forwarder to stop it's work */
	private void stopLocalForwarder() {
		try {
			mLocalForwarder.close();
		} catch (Exception e) {
			mLog.error("Failed to stop local forwarder", e);
		}
	}

	/** signals the remote inner forwarder to stop it's work */
	private void stopRemoteADBForwarder() {
		try {
			mRDevice.removeRemoteEndPoint(mRemoteInnerListenEP);
		} catch (Exception e) {
			mLog.error("Failed to stop remote adb forwarder", e);
		}
	}

	/**
	 * creates and sends the remote command to adb forward from the remote
	 * listening-port to it's local-adbd port
	 */
	private boolean startRemoteADBForwarder() {
		try {
			mRemoteInnerListenEP = mRDevice.createRemoteInnerForwarder(mRemoteEP);
			return true;
		} catch (Exception e) {
			mLog.error("Failed to start remote forwarder", e);
			return false;
		}
	}

	/**
	 * implement a simple local forwarder that will forward every bit of info to
	 * the remote agent
	 */
	private void startLocalForwarder() {
		String tunnelName = mRDevice.getSerialNumber() + ":"
				+ mLocalEP.getType() + ":" + mLocalEP.getValue();
		int localPort = Integer.parseInt(mLocalEP.mValue);
		String remoteAddress = mRDevice.getRemoteAddress();
		int remotePort = mRDevice.getRemotePort();
		int remoteInnerPort = Integer.valueOf(mRemoteInnerListenEP.getValue());
		// try create and start forwarder
		try {
			mLocalForwarder = new SimpleForwarder(tunnelName, localPort,
					remoteAddress, remotePort, remoteInnerPort);
    	} catch (UnknownHostException e) {
    		mLog.error("Failed to start local forwarder", e);
    		return;
        }
        try {
            mLocalForwarder.run();
        } catch (IOException e) {
            mLog.error("Failed to start local forwarder", e);
            stopRemoteADBForwarder();
            throw new RuntimeException(e.getMessage(), e);
        }

	}

	/**
	 * compare with a specific device-serial-number
	 * 
	 * @param serial
	 *            a target serial number
	 * @param localEP
	 * @return true if serial matches the device serial (of this forwarder), and
	 *         localEP matches current local-end-point (of this forwarder)
	 */
	public boolean sameLocalWSerialNo(String serial, EndPoint localEP) {
		return same(mRDevice.getSerialNumber(), serial) && same(mLocalEP, localEP);
	}

	/**
	 * compare with a specific device-serial-number and remote end-point
	 * 
	 * @param serial
	 * @param remoteEP
	 * @return true if both serial and endpoint are the same as this forwarder's.
	 */

	public boolean sameRemoteWSerialNo(String serial, EndPoint remoteEP) {
		return same(mRDevice.getSerialNumber(), serial) && same(mRemoteEP, remoteEP);
	}

	/**
	 * @return the device serial number to which this forwarder is connected
	 */
	@Override
    public String getDeviceSerial() {
		return mRDevice.getSerialNumber();
	}

	/**
	 * compares localEP with the current local-end-point
	 * 
	 * @param local
	 *            localEndPoint
	 * @return true is localEndPoints are equal
	 */
	public boolean sameLocal(EndPoint local) {
		return same(mLocalEP, local);
	}

	@Override
	public String toString() {
		return mRDevice + " " + mLocalEP + " -> " + mRemoteEP;
	}

}
