/*
 * Feeds adb requests, framed as the client frames them, to ADB32ProtocolParser and checks the
 * messages it gives for a fixed ADBState. The state holds A1 and A2 online and A3 offline. Host
 * requests are answered with messages whose target is empty, meaning they go back to the client. A
 * transport request becomes one message for the device, carrying the request unchanged.
 */
package daemon.android;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The daemon's answers to local adb requests, from the state of its devices. */
class ADB32ProtocolParserTest {

	private final ADB32ProtocolParser mParser = new ADB32ProtocolParser("adb");
	private final ADBState mState = new ADBState();

	ADB32ProtocolParserTest() {
		for (String serial : new String[] { "A1", "A2", "A3" }) {
			// Each device is added for debugging at the same loopback host and port 1.
			mState.addDevice(serial, ARDevice.RemotePurpose.DEBUG, null, "127.0.0.1", 1);
		}
		mState.getDevice("A3").setOffline();
	}

	private List<TFMessage> messages(String request) {
		// Frames the request as adb does, with its length as four hex digits:
		// "host:tport:serial:A2" has 20 characters, so it becomes "0014host:tport:serial:A2".
		String raw = String.format("%04x", request.length()) + request;
		List<TFMessage> all = new ArrayList<>();
		// parse picks a command for the raw request, and execute gives an iterator of the messages
		// it yields against mState.
		for (Iterator<TFMessage> it = mParser.parse(raw).execute(raw, mState); it.hasNext();) {
			all.add(it.next());
		}
		return all;
	}

	private String answer(String request) {
		StringBuilder sb = new StringBuilder();
		for (TFMessage m : messages(request)) {
			// Only answers to the client are expected here, so every message must have an empty
			// target.
			assertTrue(m.isEmptyTarget());
			sb.append(new String(m.getMessage()));
		}
		return sb.toString();
	}

	@Test
	void requestsAreAnsweredFromTheStateOrHandedToTheDevice() {
		String devices = answer("host:devices");
		// 0x1f is 31: "A1\tdevice\n" and "A2\tdevice\n" are 10 characters each, and
		// "A3\toffline\n" is 11.
		assertTrue(devices.startsWith("OKAY001f"), devices);
		assertTrue(devices.contains("A1\tdevice\n") && devices.contains("A3\toffline\n"), devices);
		assertEquals("OKAY0006device", answer("host-serial:A1:get-state"));
		assertEquals("OKAY0002A2", answer("host-serial:A2:get-serialno"));

		List<TFMessage> transport = messages("host:tport:serial:A2");
		assertEquals(1, transport.size());
		assertEquals("A2", transport.get(0).getDeviceSerial());
		// The transport request is passed on whole, length prefix included, addressed to A2.
		assertArrayEquals("0014host:tport:serial:A2".getBytes(), transport.get(0).getMessage());
	}

	@Test
	void requestsThatNoDeviceCanServeFail() {
		// 0x17 is 23, the length of "device 'NOPE' not found".
		assertEquals("FAIL0017device 'NOPE' not found", answer("host:tport:serial:NOPE"));
		// tport:any cannot pick a device while the state holds more than one.
		assertTrue(answer("host:tport:any").startsWith("FAIL") && answer("host:tport:any").contains("more than one device"));
		assertEquals("FAIL000edevice offline", answer("host:transport:A3"));
		assertEquals("FAIL0014unknown host service", answer("host:frobnicate"));
		// No forward was ever set up in mState, so removing one fails.
		assertEquals("FAIL001dlistener 'tcp:1234' not found", answer("host-serial:A1:killforward:tcp:1234"));
	}
}
