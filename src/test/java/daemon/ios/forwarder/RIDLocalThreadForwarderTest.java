package daemon.ios.forwarder;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import daemon.ios.common.OrderedPacket;

import org.junit.jupiter.api.Test;

/** The usbmuxd answers that reach local clients: only the reserved device is left in them. */
class RIDLocalThreadForwarderTest {

	private final RIDLocalThreadForwarder forwarder = new RIDLocalThreadForwarder("I1");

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
		String filtered = new String(forwarder.filter(packet(list)).getData());
		assertTrue(filtered.contains("I1"), filtered);
		assertFalse(filtered.contains("I2"), filtered);

		assertNull(forwarder.filter(packet(attached("I2"))));
		OrderedPacket mine = packet(attached("I1"));
		assertSame(mine, forwarder.filter(mine));
	}
}
