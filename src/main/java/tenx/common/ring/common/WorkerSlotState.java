/*
 * Holds a worker's slot counts in final fields and turns them into the JSON that its worker node
 * carries.
 */
package tenx.common.ring.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A worker's slots as its worker node publishes them.
 */
public class WorkerSlotState {

	private final String _id;
	private final int _max;
	private final int _busy;

	public WorkerSlotState(String id, int max, int busy) {
		_id = id;
		_max = max;
		_busy = busy;
	}

	/**
	 * {"slots":{"id":..,"max":..,"busy":..}}
	 */
	public JsonNode asJson() {
		// A new node is built on each call, so changing one result leaves later results unchanged.
		// For example, id "w1", max 4 and busy 1 give {"slots":{"id":"w1","max":4,"busy":1}}.
		ObjectNode root = new ObjectMapper().createObjectNode();
		root.putObject("slots").put("id", _id).put("max", _max).put("busy", _busy);
		return root;
	}
}
