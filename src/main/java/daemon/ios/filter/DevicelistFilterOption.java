/*
 * Rewrites device-list replies so only the devices whose serial number is in udids remain. filter
 * re-parses the packet's text from its "<?xml" prefix and replaces the DeviceList array. It then
 * returns a new packet built from the XML plist, and any parse failure returns the original packet
 * untouched.
 */
package daemon.ios.filter;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import daemon.ios.common.OrderedPacket;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DevicelistFilterOption extends BaseFilterOption {

	private static final String XML_PREFIX = "<?xml";
	private static final String PLIST_SERIAL_NUMBER = "SerialNumber";
	private static final String PLIST_PROPERTIES = "Properties";
	private static final String PLIST_DEVICE_LIST = "DeviceList";

	@Override
	public boolean isValid(NSDictionary plist, List<String> udids) {
		return plist.containsKey(PLIST_DEVICE_LIST);
	}

	@Override
	public OrderedPacket filter(OrderedPacket packet, List<String> udids) {

		String msg = new String(packet.getData());

		// A message over 35 characters is parsed only when "<?xml" starts within its first 30
		// characters, e.g. at index 16 but not at index 40.
		if (msg.length() > 35 && !msg.substring(0, 30).contains(XML_PREFIX)) {
			// no filter
			return packet;
		}

		if (!msg.contains(XML_PREFIX)) {
			// no filter
			return packet;
		}
		try {
			NSDictionary plist = (NSDictionary) PropertyListParser.parse(msg
					.substring(msg.indexOf(XML_PREFIX)).getBytes());

			NSDictionary result = new NSDictionary();
			for (String key : plist.allKeys()) {
				if (!PLIST_DEVICE_LIST.equals(key))
					result.put(key, plist.get(key));
			}

			// Every matching entry is kept, e.g. one device attached twice; with no match the list
			// is left empty.
			List<NSObject> devices = new ArrayList<>();

			for (NSObject parameter : ((NSArray) plist
					.objectForKey(PLIST_DEVICE_LIST)).getArray()) {
				NSDictionary properties = (NSDictionary) ((NSDictionary) parameter)
						.get(PLIST_PROPERTIES);
				if (udids.contains(properties.get(PLIST_SERIAL_NUMBER).toString())) {
					devices.add(parameter);
				}
			}
			plist.put(PLIST_DEVICE_LIST, new NSArray(devices.toArray(new NSObject[0])));

			// The output is the XML form of the plist alone, without any bytes that came before
			// the XML prefix in the input.
			String s = plist.toXMLPropertyList();
			return new OrderedPacket(s.getBytes());
		} catch (IOException  | PropertyListFormatException | ParseException | ParserConfigurationException | SAXException e) {
			//nop
		}

		return packet;
	}

}
