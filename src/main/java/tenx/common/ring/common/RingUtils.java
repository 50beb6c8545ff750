package tenx.common.ring.common;

import java.util.Comparator;

public class RingUtils {

	private RingUtils() {}

	/**
	 * Orders master nodes "<instance id>@<sequence>" by their sequence: the oldest, the leader,
	 * first.
	 */
	public static final Comparator<String> MASTER_SEQUENTIAL_NODE_COMPARATOR = Comparator
			.comparing((String node) -> node.substring(node.lastIndexOf('@') + 1));
}
