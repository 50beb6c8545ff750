package tenx.common.json;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.utils.Snippets;

/**
 * The attributes of a worker, or those that a job requires of its worker:
 * {"user":{"key":"value",...},"system":{"key":"value",...}}.
 */
public class AttributesJson {

	private static final String USER = "user";
	private static final String SYSTEM = "system";
	private ObjectNode _root;

	public AttributesJson(String appName) throws Exception {
		this("{}", appName);
	}

	public AttributesJson(String json, String appName) throws Exception {
		Snippets.ThrowIfNullOrEmptyString(json, "json cannot be null or empty !");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_root = (ObjectNode) new ObjectMapper().readTree(json);
	}

	private ObjectNode requirements(String kind) {
		JsonNode node = _root.get(kind);
		return node instanceof ObjectNode ? (ObjectNode) node : _root.putObject(kind);
	}

	public AttributesJson setUserRequirement(String key, String value) {
		requirements(USER).put(key, value);
		return this;
	}

	public AttributesJson setSystemRequirement(String key, String value) {
		requirements(SYSTEM).put(key, value);
		return this;
	}

	public JsonNode asJson() {
		return _root;
	}

	/**
	 * True when the worker has every user and system attribute required here, with the same value.
	 * No requirement at all is satisfied by any worker.
	 */
	public boolean canSatisfy(AttributesJson worker) {
		Snippets.ThrowIfNull(worker, "worker cannot be null !");
		for (String kind : new String[] { USER, SYSTEM }) {
			for (Map.Entry<String, JsonNode> required : _root.path(kind).properties()) {
				if (!required.getValue().equals(worker._root.path(kind).path(required.getKey()))) {
					return false;
				}
			}
		}
		return true;
	}
}
