package daemon.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import utils.Configuration;

/**
 * The ADB server protocol (adb 1.0.41 wire forms) over the daemon's state.
 * 
 * A request is the raw frame that ADBFrameDecoderHandler passes: 4 hex length
 * digits, then the request, e.g. "000chost:version". Local answers are built
 * from the state's devices and double forwarders; a request for a device's
 * transport is handed to that device's agent unchanged.
 */
public class ADB32ProtocolParser extends ADBProtocolParser<String, IADBState, TFMessage> {
	private static Logger mLog = Logger.getLogger(ADB32ProtocolParser.class);

	private static final String OKAY = "OKAY";
	private static final String FAIL = "FAIL";

	/** host, host-usb, host-local or host-serial:SERIAL (SERIAL may end with :PORT), then the service */
	private static final Pattern TARGET = Pattern.compile("host(?:-serial:([^:]+(?::\\d+)?)|-(usb|local))?:(.*)");

	/** wait-for-TYPE-STATE as adb 1.0.41 sends it */
	private static final Pattern WAIT_FOR = Pattern.compile("wait-for-(usb|local|any)-(device|recovery|rescue|sideload|bootloader|any|disconnect)");

	private static final Pattern PROTOCOL_VERSION = Pattern.compile("version \\d+\\.\\d+\\.(\\d+)");

	private final String mAdbPath;

	private String mFullVersion;

	public ADB32ProtocolParser(String adbPath) {
		mAdbPath = adbPath;
	}

	/** the trimmed output of "adb version" of the local adb */
	public synchronized String getOfficialFullVersion() {
		if (mFullVersion == null) {
			try {
				// "adb version" answers at once and needs no server, so no timeout
				mFullVersion = Configuration.runCommand(null, 0, mAdbPath, "version").result.trim();
			} catch (IOException e) {
				throw new RuntimeException("Failed to get adb version from local machine", e);
			}
		}
		return mFullVersion;
	}

	/** the adb protocol version, the last number of "version 1.0.41" */
	private int getProtocolVersion() {
		Matcher m = PROTOCOL_VERSION.matcher(getOfficialFullVersion());
		if (!m.find()) {
			throw new RuntimeException("Unexpected adb version: " + getOfficialFullVersion());
		}
		return Integer.parseInt(m.group(1));
	}

	public interface ADB32Policy extends ADBPolicy<String, IADBState, TFMessage> {
	}

	/** the answer to host:tport, given by the daemon itself: OKAY and an 8-byte transport id */
	public static final byte[] TPORT_ANSWER = {'O', 'K', 'A', 'Y', 1, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * A request on a connection whose host:tport chose serial (adb 1.0.41 sends
	 * forward and killforward so): a host request for that device, or the
	 * device's transport, framed before the device service.
	 */
	public static String onTransport(String serial, String rawMessage) {
		String request = request(rawMessage);
		if (request.startsWith("host:")) {
			return frame("host-serial:" + serial + ":" + request.substring(5));
		}
		return frame("host:transport:" + serial) + rawMessage;
	}

	private static String frame(String request) {
		return String.format("%04x", request.length()) + request;
	}

	/** the first request of the raw message, without its length */
	private static String request(String rawMessage) {
		return rawMessage.substring(4, 4 + Integer.parseInt(rawMessage.substring(0, 4), 16));
	}

	@Override
	public ADB32Policy parse(String rawMessage) {
		String request = request(rawMessage);
		switch (request) {
		case "host:transport-usb":
		case "host:tport:usb":
			return newTransportToDevicePolicy();
		case "host:transport-local":
		case "host:tport:local":
			return newTransportToEmulatorPolicy();
		case "host:transport-any":
		case "host:tport:any":
			return newTransportToAnyPolicy();
		}
		if (request.startsWith("host:transport:") || request.startsWith("host:tport:serial:")) {
			return newTransportToSerialPolicy();
		}
		Matcher target = TARGET.matcher(request);
		if (!target.matches()) {
			return newDefaultPolicy();
		}
		String service = target.group(3);
		switch (service) {
		case "version":
			return newVersionPolicy();
		case "devices":
			return newDevicesPolicy();
		case "devices-l":
			return newDevicesLPolicy();
		case "track-devices":
			return newTrackDevicesPolicy();
		case "kill":
			return newKillServerPolicy();
		case "list-forward":
			return newForwardListPolicy();
		case "killforward-all":
			return newForwardRemoveAllPolicy();
		case "get-serialno":
			return newGetSerialnoPolicy();
		case "get-state":
			return newGetStatePolicy();
		case "get-devpath":
			return newGetDevPathPolicy();
		case "features":
			return newFeaturesPolicy();
		}
		if (service.startsWith("forward:norebind:")) {
			return newForwardAddNoRebindPolicy();
		}
		if (service.startsWith("forward:")) {
			return newForwardAddPolicy();
		}
		if (service.startsWith("killforward:")) {
			return newForwardRemovePolicy();
		}
		Matcher wait = WAIT_FOR.matcher(service);
		if (wait.matches()) {
			if (target.group(1) != null) {
				return newWaitForDeviceToSerialPolicy();
			}
			switch (wait.group(1)) {
			case "usb":
				return newWaitForDeviceToDevicePolicy();
			case "local":
				return newWaitForDeviceToEmulatorPolicy();
			default:
				return newWaitForDeviceToAnyPolicy();
			}
		}
		if (service.startsWith("check-feature:")) {
			return newCheckFeaturePolicy();
		}
		if (service.startsWith("connect:")) {
			return newConnectPolicy();
		}
		if (service.startsWith("disconnect:")) {
			return newDisconnectPolicy();
		}
		if (service.startsWith("emulator:")) {
			return newEmulatorLaunchedPolicy();
		}
		return newDefaultPolicy();
	}

	// Wire forms

	/**
	 * adb's answer: the status (OKAY, FAIL or several OKAYs), then, unless
	 * payload is null, the payload's length in 4 hex digits and the payload
	 */
	private static TFMessage reply(String status, String payload, boolean closeConnection) {
		String text = status;
		if (payload != null) {
			text += String.format("%04x", payload.getBytes(StandardCharsets.UTF_8).length) + payload;
		}
		return TFMessage.newInstance(text.getBytes(StandardCharsets.UTF_8), closeConnection);
	}

	private static Iterator<TFMessage> one(TFMessage message) {
		return Arrays.asList(message).iterator();
	}

	private static Iterator<TFMessage> fail(String error) {
		return one(reply(FAIL, error, true));
	}

	private static String stateName(ARDevice device) {
		return device.isOnline() ? "device" : device.isUnauthorized() ? "unauthorized" : "offline";
	}

	/** the device list of "adb devices", or with -l its long form */
	private static String devicesList(IADBState state, boolean longForm) {
		StringBuilder sb = new StringBuilder();
		for (ARDevice d : state.getDevices()) {
			if (!longForm) {
				sb.append(d.getSerialNumber()).append('\t').append(stateName(d));
			} else {
				sb.append(String.format("%-22s %s", d.getSerialNumber(), stateName(d)));
				for (String q : new String[] { d.getProductQualifier(), d.getModelQualifier(), d.getDeviceQualifier() }) {
					// qualifiers are "" for a device not online, "name:" when the property is unknown
					if (!q.isEmpty() && !q.endsWith(":")) {
						sb.append(' ').append(q);
					}
				}
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	// Choosing the device, as adb's server does

	/**
	 * the device of serial, or else the only device of the transport type
	 * (usb, local or any); null if there is none or several. The state holds
	 * no emulators.
	 */
	private static ARDevice find(IADBState state, String serial, String type) {
		if (serial != null) {
			return state.getDevice(serial);
		}
		return "local".equals(type) || state.getDevicesCount() != 1 ? null : state.getOneDevice();
	}

	/** why no device was found */
	private static String notFound(IADBState state, String serial, String type) {
		if (serial != null) {
			return "device '" + serial + "' not found";
		}
		String what = "usb".equals(type) ? "device" : "local".equals(type) ? "emulator" : "device/emulator";
		return "local".equals(type) || state.getDevicesCount() == 0 ? "no " + what + "s found" : "more than one " + what;
	}

	/** adb's error when the device can not be used, null when it can */
	private static String unusable(IADBState state, ARDevice device, String serial, String type) {
		if (device == null) {
			return notFound(state, serial, type);
		}
		return device.isOffline() ? "device offline" : device.isUnauthorized() ? "device unauthorized." : null;
	}

	/** an operation on the device that a request targets */
	private interface DeviceOperation {
		Iterator<TFMessage> run(String service, ARDevice device, IADBState state);
	}

	/**
	 * A request with a target prefix: host-usb: (device), host-local:
	 * (emulator), host-serial:SERIAL: or host: (any device).
	 */
	private abstract class TargetPolicy extends ADBRequestPolicy implements ADB32Policy {
		private Matcher target(String rawMessage) {
			Matcher m = TARGET.matcher(request(rawMessage));
			m.matches();
			return m;
		}

		@Override
		protected boolean isToDevice(String rawMessage) {
			return "usb".equals(target(rawMessage).group(2));
		}

		@Override
		protected boolean isToEmulator(String rawMessage) {
			return "local".equals(target(rawMessage).group(2));
		}

		@Override
		protected boolean isToSerial(String rawMessage) {
			return target(rawMessage).group(1) != null;
		}

		@Override
		protected boolean isToAny(String rawMessage) {
			return true;
		}

		@Override
		protected Iterator<TFMessage> toDevice(String rawMessage, IADBState state) {
			return dispatch(rawMessage, "usb", state);
		}

		@Override
		protected Iterator<TFMessage> toEmulator(String rawMessage, IADBState state) {
			return dispatch(rawMessage, "local", state);
		}

		@Override
		protected Iterator<TFMessage> toSerial(String rawMessage, IADBState state) {
			return dispatch(rawMessage, "any", state);
		}

		@Override
		protected Iterator<TFMessage> toAny(String rawMessage, IADBState state) {
			return dispatch(rawMessage, "any", state);
		}

		private Iterator<TFMessage> dispatch(String rawMessage, String type, IADBState state) {
			Matcher m = target(rawMessage);
			return onTarget(m.group(3), m.group(1), type, state);
		}

		/** the service for the device of serial, or (serial null) for the only device of the type */
		protected abstract Iterator<TFMessage> onTarget(String service, String serial, String type, IADBState state);
	}

	/** a request on one device, failed as adb does when that device can not be used */
	private class DevicePolicy extends TargetPolicy {
		private final DeviceOperation mOperation;

		DevicePolicy(DeviceOperation operation) {
			mOperation = operation;
		}

		@Override
		protected Iterator<TFMessage> onTarget(String service, String serial, String type, IADBState state) {
			return onDevice(service, serial, type, state, mOperation);
		}
	}

	/** the operation on the device of serial or type, or adb's error when that device can not be used */
	private static Iterator<TFMessage> onDevice(String service, String serial, String type, IADBState state, DeviceOperation operation) {
		ARDevice device = find(state, serial, type);
		String error = unusable(state, device, serial, type);
		return error != null ? fail(error) : operation.run(service, device, state);
	}

	/**
	 * Hands the connection to the agent of the device that the transport
	 * request selects (type usb, local or any; null for a serial).
	 */
	private static ADB32Policy transport(String type) {
		return (rawMessage, state) -> {
			String serial = type != null ? null : request(rawMessage).replaceFirst("^host:(transport|tport:serial):", "");
			return onDevice(null, serial, type, state,
					(service, device, st) -> one(TFMessage.newInstance(device.getSerialNumber(), rawMessage.getBytes(), false)));
		};
	}

	// Answers that go on: track-devices and wait-for

	/**
	 * Messages of the state now and at every state change, until finished.
	 * The iterator is the state's listener (kept by weak reference), held by
	 * the loop that writes its messages.
	 */
	private abstract static class StateIterator extends TBlockingMessageIterator implements ADBStateChange {
		protected final IADBState mState;
		private volatile boolean mFinished;

		StateIterator(IADBState state, TFMessage first) {
			mState = state;
			put(first);
		}

		/** listens to the state and puts the messages for it now */
		StateIterator start() {
			mState.addListener(this);
			onStateChange();
			return this;
		}

		@Override
		public boolean hasNext() {
			return !mFinished || !isEmpty();
		}

		@Override
		public synchronized void onStateChange() {
			if (!mFinished) {
				update();
			}
		}

		/** puts the messages for the current state */
		protected abstract void update();

		protected void finish(TFMessage last) {
			put(last);
			mFinished = true;
			mState.removeListener(this);
		}
	}

	// Policies

	@Override
	protected ADB32Policy newVersionPolicy() {
		return (rawMessage, state) -> one(reply(OKAY, String.format("%04x", getProtocolVersion()), true));
	}

	@Override
	protected ADB32Policy newDevicesPolicy() {
		return (rawMessage, state) -> one(reply(OKAY, devicesList(state, false), true));
	}

	@Override
	protected ADB32Policy newDevicesLPolicy() {
		return (rawMessage, state) -> one(reply(OKAY, devicesList(state, true), true));
	}

	@Override
	protected ADB32Policy newTrackDevicesPolicy() {
		return (rawMessage, state) -> new StateIterator(state, reply(OKAY, null, false)) {
			@Override
			protected void update() {
				put(reply("", devicesList(mState, false), false));
			}
		}.start();
	}

	@Override
	protected ADB32Policy newKillServerPolicy() {
		// the daemon keeps serving: only this connection ends
		return (rawMessage, state) -> one(reply(OKAY, null, true));
	}

	@Override
	protected ADB32Policy newTransportToDevicePolicy() {
		return transport("usb");
	}

	@Override
	protected ADB32Policy newTransportToEmulatorPolicy() {
		return transport("local");
	}

	@Override
	protected ADB32Policy newTransportToSerialPolicy() {
		return transport(null);
	}

	@Override
	protected ADB32Policy newTransportToAnyPolicy() {
		return transport("any");
	}

	@Override
	protected ADB32Policy newForwardListPolicy() {
		// for all devices, whatever the target, as adb does
		return (rawMessage, state) -> {
			StringBuilder sb = new StringBuilder();
			for (DoubleForwarder f : state.getDoubleForwarders()) {
				sb.append(f.getDeviceSerial()).append(' ').append(f.getLocalEndPoint()).append(' ')
						.append(f.getRemoteEndPoint()).append('\n');
			}
			return one(reply(OKAY, sb.toString(), true));
		};
	}

	@Override
	protected ADB32Policy newForwardRemoveAllPolicy() {
		// for all devices, whatever the target; one OKAY for the connection, one for the result
		return (rawMessage, state) -> {
			state.removeAllDoubleForwarders();
			return one(reply(OKAY + OKAY, null, true));
		};
	}

	@Override
	protected ADB32Policy newForwardAddPolicy() {
		return new DevicePolicy((service, device, state) -> forward(service.substring("forward:".length()), device, state, true));
	}

	@Override
	protected ADB32Policy newForwardAddNoRebindPolicy() {
		return new DevicePolicy((service, device, state) -> forward(service.substring("forward:norebind:".length()), device, state, false));
	}

	private static DoubleForwarder.EndPoint endPoint(String spec) {
		int colon = spec.indexOf(':');
		return colon < 0 ? new DoubleForwarder.EndPoint(spec, "") : new DoubleForwarder.EndPoint(spec.substring(0, colon), spec.substring(colon + 1));
	}

	/** forward LOCAL;REMOTE through a double forwarder, answered with two OKAYs as adb does */
	private static Iterator<TFMessage> forward(String spec, ARDevice device, IADBState state, boolean rebind) {
		String[] ends = spec.split(";");
		if (ends.length != 2 || ends[0].isEmpty() || ends[1].isEmpty()) {
			return fail("bad forward: " + spec);
		}
		DoubleForwarder.EndPoint local = endPoint(ends[0]);
		DoubleForwarder existing = state.findDoubleForwarder(local);
		if (existing != null) {
			if (!rebind) {
				return fail("cannot rebind existing socket");
			}
			state.removeDoubleForwarder(existing);
		}
		try {
			state.addDoubleForwarder(device, local, endPoint(ends[1]));
		} catch (RuntimeException e) {
			mLog.error("Failed to forward " + spec, e);
			return fail("cannot bind listener: " + e.getMessage());
		}
		return one(reply(OKAY + OKAY, null, true));
	}

	@Override
	protected ADB32Policy newForwardRemovePolicy() {
		return new DevicePolicy((service, device, state) -> {
			String local = service.substring("killforward:".length());
			DoubleForwarder f = state.findDoubleForwarder(device, endPoint(local));
			if (f == null) {
				return fail("listener '" + local + "' not found");
			}
			state.removeDoubleForwarder(f);
			return one(reply(OKAY + OKAY, null, true));
		});
	}

	@Override
	protected ADB32Policy newGetSerialnoPolicy() {
		return new DevicePolicy((service, device, state) -> one(reply(OKAY, device.getSerialNumber(), true)));
	}

	@Override
	protected ADB32Policy newGetStatePolicy() {
		return new DevicePolicy((service, device, state) -> one(reply(OKAY, stateName(device), true)));
	}

	@Override
	protected ADB32Policy newGetDevPathPolicy() {
		// the device's path is on the agent machine
		return new DevicePolicy((service, device, state) -> one(reply(OKAY, "unknown", true)));
	}

	/**
	 * wait-for-TYPE-STATE: an OKAY at once, then an OKAY when a device of the
	 * target is in STATE (any state for "any", gone for "disconnect"), or a FAIL
	 * when the target is ambiguous. Our devices are never in recovery, rescue,
	 * sideload or bootloader.
	 */
	private ADB32Policy newWaitForPolicy() {
		return new TargetPolicy() {
			@Override
			protected Iterator<TFMessage> onTarget(String service, String serial, String type, IADBState state) {
				Matcher wait = WAIT_FOR.matcher(service);
				wait.matches();
				// adb takes the transport type from the service, the serial from the target
				String waitType = wait.group(1);
				String wanted = wait.group(2);
				return new StateIterator(state, reply(OKAY, null, false)) {
					@Override
					protected void update() {
						ARDevice d = find(mState, serial, waitType);
						if (d == null && serial == null && !"local".equals(waitType) && mState.getDevicesCount() > 1) {
							finish(reply(FAIL, notFound(mState, serial, waitType), true));
						} else if ("disconnect".equals(wanted) ? d == null
								: d != null && ("any".equals(wanted) || "device".equals(wanted) && d.isOnline())) {
							finish(reply(OKAY, null, true));
						}
					}
				}.start();
			}
		};
	}

	@Override
	protected ADB32Policy newWaitForDeviceToAnyPolicy() {
		return newWaitForPolicy();
	}

	@Override
	protected ADB32Policy newWaitForDeviceToEmulatorPolicy() {
		return newWaitForPolicy();
	}

	@Override
	protected ADB32Policy newWaitForDeviceToDevicePolicy() {
		return newWaitForPolicy();
	}

	@Override
	protected ADB32Policy newWaitForDeviceToSerialPolicy() {
		return newWaitForPolicy();
	}

	@Override
	protected ADB32Policy newEmulatorLaunchedPolicy() {
		// adb sends no answer to an emulator's announcement
		return (rawMessage, state) -> one(TFMessage.newInstance(new byte[0], true));
	}

	@Override
	protected ADB32Policy newCheckFeaturePolicy() {
		return newFeaturesPolicy();
	}

	@Override
	protected ADB32Policy newFeaturesPolicy() {
		// no features, shell_v2 above all: the adb client then uses the plain "shell:" service
		return new DevicePolicy((service, device, state) -> one(reply(OKAY, "", true)));
	}

	@Override
	protected ADB32Policy newConnectPolicy() {
		// adb answers a failed connect with OKAY and the reason
		return (rawMessage, state) -> one(reply(OKAY, "failed to connect to '"
				+ rawMessage.substring(rawMessage.indexOf("connect:") + 8) + "': not supported while remote debugging", true));
	}

	@Override
	protected ADB32Policy newDisconnectPolicy() {
		return (rawMessage, state) -> {
			String address = rawMessage.substring(rawMessage.indexOf("disconnect:") + 11);
			if (address.isEmpty()) {
				return one(reply(OKAY, "disconnected everything", true));
			}
			return fail("no such device '" + (address.contains(":") ? address : address + ":5555") + "'");
		};
	}

	@Override
	protected ADB32Policy newDefaultPolicy() {
		return (rawMessage, state) -> {
			mLog.warn("Unsupported adb request: " + rawMessage);
			return fail("unknown host service");
		};
	}
}
