package tenx.common.ring.common;

import java.util.ArrayList;
import java.util.List;

public enum BacklogItemPriority {
	HIGH,
	MEDIUM,
	LOW;

	/**
	 * The priority names, highest first: the order in which the backlog readers bind.
	 */
	public static List<String> toListOfStrings() {
		List<String> names = new ArrayList<String>();
		for (BacklogItemPriority p : values()) {
			names.add(p.toString());
		}
		return names;
	}

	public static BacklogItemPriority getEnumFromString(String name) {
		return valueOf(name);
	}
}
