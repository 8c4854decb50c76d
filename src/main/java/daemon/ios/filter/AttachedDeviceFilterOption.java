/*
 * Matches "Attached" notifications whose Properties.SerialNumber is not among the given udids, so
 * attach events for other devices are picked out of the chain.
 */
package daemon.ios.filter;

import com.dd.plist.NSDictionary;

import daemon.ios.common.OrderedPacket;

import java.util.List;

public class AttachedDeviceFilterOption extends BaseFilterOption {

	@Override
	public boolean isValid(NSDictionary plist, List<String> udids) {

		return plist.containsKey("MessageType") &&

		"Attached".equals(plist.get("MessageType").toString()) &&

		plist.containsKey("Properties")
				&&
				((NSDictionary) plist.get("Properties"))
						.containsKey("SerialNumber")
				&&
				!udids.contains(((NSDictionary) plist.get("Properties")).get(
						"SerialNumber").toString());
	}

	@Override
	public OrderedPacket filter(OrderedPacket packet, List<String> udids) {
		// A null result makes FilteredPipeRunnable send nothing for the matched message, so the
		// notification is dropped.
		return null;
	}

}
