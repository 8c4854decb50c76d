package daemon.android;

import com.experitest.cloudagent.api.AgentManagementService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ARDevice {
	private Logger mLog = Logger.getLogger(ARDevice.class);

	/**
	 * device serial number, never changes
	 */
	private final String mSerialNumber;

	private AgentManagementService mService;

	public enum RemotePurpose {
		NON, DEBUG, APPIUM
	};

	/**
	 * purpose of the remote device
	 */
	private RemotePurpose mPurpose = RemotePurpose.DEBUG;

	private enum ArStatus {
		ONLINE, OFFLINE, UNAUTHORIZED
	}

	private enum QUALIFIERS {
		DEVICE("device:", "ro.product.device"), MODEL("model:", "ro.product.model"), PRODUCT("product:",
				"ro.product.name");
		public final String PREFIX;
		public final String PROP_NAME;

		private QUALIFIERS(String prefix, String propertyName) {
			PREFIX = prefix;
			PROP_NAME = propertyName;
		}
	}

	/** current online status */
	private ArStatus mStatus = ArStatus.ONLINE;

	/** backward referance to list of all devices */
	private ADBState mState;

	public ARDevice(String serialNumber, RemotePurpose pur, AgentManagementService service, ADBState adbState,
			String remoteAddress, int remotePort) {
		mSerialNumber = serialNumber;
		mPurpose = pur;
		mState = adbState;
		mRemoteAddress = remoteAddress;
		mRemotePort = remotePort;
		mService = service;
	}

	/** cached qualifier values, keyed by property name */
	private Map<String, String> mQualifiers = new HashMap<String, String>();

	/** runs adb shell getprop ...propertyName, 10s timeout */
	private String getProperty(String propertyName) {
		try {
			String[] params = new String[] { "-s", getSerialNumber(), "shell", "getprop", propertyName };
			String prop = mService.runAdbShell(10000L, params);
			return prop.trim().replace(' ', '_');
		} catch (Exception e) {
			mLog.warn("Failed to get property from shell getprop: " + propertyName);
			return "";
		}
	}

	public boolean isForDebug() {
		return mPurpose == RemotePurpose.DEBUG;
	}

	public boolean isForAppium() {
		return mPurpose == RemotePurpose.APPIUM;
	}

	public boolean sameSerial(ARDevice otherDevice) {
		if (otherDevice == null)
			return false;
		return sameSerial(otherDevice.getSerialNumber());
	}

	/**
	 * compares device serial number vs other serial
	 * 
	 * @param otherSerial
	 * @return true if equal, or if both are null
	 */
	public boolean sameSerial(String otherSerial) {
		return mSerialNumber == null ? otherSerial == null : mSerialNumber.equals(otherSerial);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof ARDevice)) {
			return false;
		}
		if (obj == this)
			return true;
		ARDevice otherDevice = (ARDevice) obj;
		return sameSerial(otherDevice);
	}

	/**
	 * return the serial number of this device, or empty string if there is
	 * none (never null)
	 */
	public String getSerialNumber() {
		return mSerialNumber == null ? "" : mSerialNumber;
	}

	/***************************************************************************
	 * 
	 * Host and Device Forwarders
	 * 
	 **************************************************************************/

	/**
	 * creates a new forwarder to the remote agent, creates new forwarding local
	 * end point for the remote device's adbd
	 */
	public DoubleForwarder.EndPoint createRemoteInnerForwarder(DoubleForwarder.EndPoint ep2) {
		int port = mService.getFreePort();
		DoubleForwarder.EndPoint ep1 = new DoubleForwarder.EndPoint("tcp", String.valueOf(port));
		String v1 = ep1.getType() + ":" + ep1.getValue();
		String v2 = ep2.getType() + ":" + ep2.getValue();

		String[] params = new String[] { "-s", getSerialNumber(), "forward", v1, v2, };
		mService.runAdbShell(10000L, params);
		return ep1;
	}

	/** removes the adb forward of the given end point on the remote agent */
	public void removeRemoteEndPoint(DoubleForwarder.EndPoint ep) {
		String[] params = new String[] { "-s", getSerialNumber(), "forward", "--remove",
				ep.getType() + ":" + ep.getValue() };
		mService.runAdbShell(60000L, params);
	}

	private final String mRemoteAddress;

	private int mRemotePort;

	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	public int getRemotePort() {
		return mRemotePort;
	}

	public static String getRemoteAdbVersion(AgentManagementService service) {
		try {
			String v = service.runAdbShell(60000L, new String[] { "version" });
			return v.trim();
		} catch (Exception e) {
			throw new RuntimeException("Failed to get adb version from remote host machine");
		}
	}

	public int getRemoteInnerPort() {
		try {
			return mRemotePort;
		} catch (Exception e) {
			mLog.error("Failed to get remote android port", e);
			return -1;
		}
	}

	/**************************************************************************
	 * 
	 * Status
	 * 
	 **************************************************************************/

	public boolean isOnline() {
		return mStatus == ArStatus.ONLINE;
	}

	public boolean isOffline() {
		return mStatus == ArStatus.OFFLINE;
	}

	public boolean isUnauthorized() {
		return mStatus == ArStatus.UNAUTHORIZED;
	}

	/**
	 * sets new online status, fires event if status has changed
	 * 
	 * @param newStatus
	 */
	private void setStatus(ArStatus newStatus) {
		if (newStatus == null)
			return;
		if (mStatus != newStatus) {
			mStatus = newStatus;
			mState.fireOnChange();
		}
	}

	/** sets the status to online */
	public void setOnline() {
		setStatus(ArStatus.ONLINE);
	}

	/** sets the status to offline */
	public void setOffline() {
		setStatus(ArStatus.OFFLINE);
	}

	/** sets the status to unauthorized */
	public void setUnauthorized() {
		setStatus(ArStatus.UNAUTHORIZED);
	}

	/** return the device-qualifier */
	public String getDeviceQualifier() {
		return getQualifier(QUALIFIERS.DEVICE);
	}

	/** return the model-qualifier */
	public String getModelQualifier() {
		return getQualifier(QUALIFIERS.MODEL);
	}

	/** return the product-qualifier */
	public String getProductQualifier() {
		return getQualifier(QUALIFIERS.PRODUCT);
	}

	/**
	 * returns the value of the qualifier or empty string if not exists or not
	 * online
	 */
	private String getQualifier(QUALIFIERS q) {
		if (q == null || !isOnline()) {
			return "";
		}
		if (!mQualifiers.containsKey(q.PROP_NAME)) {
			String res = getProperty(q.PROP_NAME);
			if (res.isEmpty()) {
				// not kept, so that a failed lookup is tried again
				return q.PREFIX;
			}
			mQualifiers.put(q.PROP_NAME, q.PREFIX + res);
		}

		return mQualifiers.get(q.PROP_NAME);
	}

	/**
	 * checks if the identifier matches any of the qualifiers
	 * 
	 * @param identifier
	 * @return true if it does
	 */
	private boolean hasQualifier(String identifier) {
		return getDeviceQualifier().equals(identifier) || getModelQualifier().equals(identifier)
				|| getProductQualifier().equals(identifier);
	}

	/**
	 * checks if the identifier matches serial-number or one of the qualifiers
     *
     * @param identifier
     * @return true if it does
	 */
	public boolean hasIdentifier(String identifier) {
		return sameSerial(identifier) || hasQualifier(identifier);
	}

}
