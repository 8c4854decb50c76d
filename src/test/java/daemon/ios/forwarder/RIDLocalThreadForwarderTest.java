/*
 * Tests RIDLocalThreadForwarder, which stands between local usbmuxd clients on a Unix socket and
 * an agent over TCP for the reserved device I1. Plists are filtered directly through filter, which
 * removes entries of other devices from device lists and drops their attach notices. Other tests
 * bind the forwarder to a socket file in a temporary folder and play the agent with a loopback
 * ServerSocket. They check that requests arrive after the forwarder's trigger bytes, that messages
 * split across writes come out whole with a corrected length, and that binary messages pass
 * untouched. The forwarder is closed after each test.
 */
package daemon.ios.forwarder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.experitest.cloudagent.api.AgentManagementClientFactory;

import daemon.ios.common.OrderedPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

/**
 * The usbmuxd answers that reach local clients: only the reserved device is left in them, and each
 * message passes whole, over a forwarder bound on a socket in a temporary folder toward a made-up
 * agent on the loopback.
 */
class RIDLocalThreadForwarderTest {

	private final RIDLocalThreadForwarder forwarder = new RIDLocalThreadForwarder("I1");

	@TempDir
	Path dir;

	@AfterEach
	void close() {
		forwarder.close();
	}

	/** a usbmuxd message: the 16-byte little-endian header (length, version, type, tag 1), then body */
	private static byte[] message(int version, int type, byte[] body) {
		// The length field counts the 16 header bytes too, so an empty body gives a length of 16.
		return ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(16 + body.length).putInt(version).putInt(type).putInt(1).put(body).array();
	}

	/** binds the forwarder toward agent and returns a local usbmuxd client of it */
	private AFUNIXSocket client(ServerSocket agent) throws IOException {
		AFUNIXSocketAddress local = AFUNIXSocketAddress.of(dir.resolve("usbmuxd").toFile());
		forwarder.bind(local, new InetSocketAddress("127.0.0.1", agent.getLocalPort()));
		AFUNIXSocket client = AFUNIXSocket.connectTo(local);
		client.setSoTimeout(5000);
		return client;
	}

	/** the forwarder's connection as the agent sees it, after the trigger and the given request */
	private static Socket accept(ServerSocket agent, byte[] request) throws IOException {
		Socket remote = agent.accept();
		remote.setSoTimeout(5000);
		byte[] got = new byte[request.length];
		DataInputStream in = new DataInputStream(remote.getInputStream());
		// The forwarder first sends a trigger; only its length, taken from
		// composeForwarderTrigger(29184), is used to skip it before the request must follow byte
		// for byte.
		in.readFully(new byte[AgentManagementClientFactory.composeForwarderTrigger(29184).length]);
		in.readFully(got);
		assertArrayEquals(request, got);
		return remote;
	}

	private static NSDictionary attached(String udid) {
		NSDictionary properties = new NSDictionary();
		properties.put("SerialNumber", udid);
		NSDictionary device = new NSDictionary();
		device.put("MessageType", "Attached");
		device.put("Properties", properties);
		return device;
	}

	private static OrderedPacket packet(NSDictionary plist) {
		return new OrderedPacket(plist.toXMLPropertyList().getBytes());
	}

	@Test
	void otherDevicesAreDroppedFromDeviceListsAndAttachNotices() {
		NSDictionary list = new NSDictionary();
		list.put("DeviceList", new NSArray(attached("I1"), attached("I2")));
		// A list with I1 and I2 must come back with only I1.
		String filtered = new String(forwarder.filter(packet(list)).getData());
		assertTrue(filtered.contains("I1"), filtered);
		assertFalse(filtered.contains("I2"), filtered);

		// A notice for another device gives null, meaning it is dropped; one for I1 comes back as
		// the very same packet.
		assertNull(forwarder.filter(packet(attached("I2"))));
		OrderedPacket mine = packet(attached("I1"));
		assertSame(mine, forwarder.filter(mine));
	}

	@Test
	void deviceListsKeepEveryEntryOfTheReservedDeviceOrNone() {
		NSDictionary list = new NSDictionary();
		list.put("DeviceList", new NSArray(attached("I2")));
		String filtered = new String(forwarder.filter(packet(list)).getData());
		// With no I1 entry, the DeviceList key is still kept, now holding nothing of I2.
		assertTrue(filtered.contains("DeviceList") && !filtered.contains("I2"), filtered);

		list.put("DeviceList", new NSArray(attached("I1"), attached("I1")));
		filtered = new String(forwarder.filter(packet(list)).getData());
		// Two I1 entries must both stay: "I1" appears twice with XML after each, so split gives 3
		// pieces.
		assertEquals(3, filtered.split("I1").length, filtered);
	}

	@Test
	void aDeviceListSentInPiecesReachesTheClientWholeAndFiltered() throws Exception {
		try (ServerSocket agent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
				AFUNIXSocket client = client(agent)) {
			NSDictionary listDevices = new NSDictionary();
			listDevices.put("MessageType", "ListDevices");
			byte[] request = message(1, 8, listDevices.toXMLPropertyList().getBytes());
			OutputStream toForwarder = client.getOutputStream();
			// The last 20 bytes are held back 300 ms, so the forwarder gets the request in two
			// reads and must join them.
			toForwarder.write(request, 0, request.length - 20);
			Thread.sleep(300);
			toForwarder.write(request, request.length - 20, 20);

			NSDictionary list = new NSDictionary();
			list.put("DeviceList", new NSArray(attached("I1"), attached("I2")));
			byte[] reply = message(1, 8, list.toXMLPropertyList().getBytes());
			OutputStream toClient = accept(agent, request).getOutputStream();
			// The reply comes in two writes as well, the first 100 bytes and then the rest.
			toClient.write(reply, 0, 100);
			Thread.sleep(300);
			toClient.write(reply, 100, reply.length - 100);

			byte[] got = client.getInputStream().readAllBytes();
			// The first header int, the length, must match the bytes received, so the length was
			// rewritten for the filtered, shorter body.
			assertEquals(got.length, ByteBuffer.wrap(got).order(ByteOrder.LITTLE_ENDIAN).getInt(0));
			String body = new String(got, 16, got.length - 16);
			assertTrue(body.contains("I1") && !body.contains("I2") && body.endsWith("</plist>"), body);
		}
	}

	@Test
	void binaryMessagesPassWhole() throws Exception {
		try (ServerSocket agent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
				AFUNIXSocket client = client(agent)) {
			byte[] listen = message(0, 3, new byte[0]);
			client.getOutputStream().write(listen);
			// A 4-byte body. These messages are not plists and must reach the client unchanged.
			byte[] result = message(0, 1, new byte[4]);
			accept(agent, listen).getOutputStream().write(result);
			byte[] got = new byte[result.length];
			new DataInputStream(client.getInputStream()).readFully(got);
			assertArrayEquals(result, got);
		}
	}

	@Test
	void aClientIsClosedWhenTheAgentIsUnreachable() throws Exception {
		ServerSocket agent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The closed socket leaves a port with no listener, so the forwarder's connection to the
		// agent fails. The client must then see end of stream, not a timeout.
		agent.close();
		try (AFUNIXSocket client = client(agent)) {
			assertEquals(-1, client.getInputStream().read());
		}
	}
}
