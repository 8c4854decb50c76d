/*
 * Default filter step that accepts every plist and returns the packet unchanged, so it serves as
 * the chain's fallback.
 */
package daemon.ios.filter;

import com.dd.plist.NSDictionary;

import daemon.ios.common.OrderedPacket;

import java.util.List;

public class BaseFilterOption {

	public boolean isValid(NSDictionary plist, List<String> udids) {
		return true;
	}

	public OrderedPacket filter(OrderedPacket packet, List<String> udids) {
		return packet;
	}

}
