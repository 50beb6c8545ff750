package tenx.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class TenxUtilities {

	private TenxUtilities() {}

	/**
	 * This machine's address, the prefix of every master and worker instance id.
	 */
	public static String getIPv4Address() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostAddress();
	}

	/**
	 * The items of a that are not in b, in a's order.
	 */
	public static List<String> minusOfLists(List<String> a, List<String> b) {
		List<String> rest = new ArrayList<String>(a);
		rest.removeAll(b);
		return rest;
	}
}
