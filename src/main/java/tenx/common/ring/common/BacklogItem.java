package tenx.common.ring.common;

import java.io.Serializable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.job.IJob;
import tenx.common.json.AttributesJson;
import tenx.common.utils.Snippets;

/**
 * A backlog item as its node holds it: {"id", "priority", "jobType" (the job's class), "jobId",
 * "groupId", "jobdata", "AttributesInfo" (what the job requires of its worker), "retryInfo"
 * ({"maxTries", "tries"})}. Ids hold no '_'.
 */
public class BacklogItem implements IBacklogItem, Serializable {

	private static final long serialVersionUID = 1L;
	private final ObjectNode _root;
	private final String _appName;

	public BacklogItem(String json, String appName) throws Exception {
		Snippets.ThrowIfNullOrEmptyString(json, "json cannot be null or empty !");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_root = (ObjectNode) new ObjectMapper().readTree(json);
		_appName = appName;
	}

	/**
	 * The name that a sequential create completes to a backlog node: "a1_0000000007" and "a1" both
	 * give "a1_".
	 */
	public static String getNormailzedBacklogId(String id) {
		return id.split("_")[0] + "_";
	}

	@Override
	public String getId() {
		return _root.path("id").asText();
	}

	@Override
	public BacklogItemPriority getPriority() {
		return BacklogItemPriority.getEnumFromString(_root.path("priority").asText());
	}

	/**
	 * A new instance of the job's class, built with the item's job id, group id and job data.
	 */
	@Override
	public IJob getJob() throws Exception {
		return (IJob) Class.forName(getJobType()).getConstructor(String.class, String.class, String.class)
				.newInstance(_root.path("jobId").asText(), _root.path("groupId").asText(), getJobdata());
	}

	@Override
	public String getJobType() {
		return _root.path("jobType").asText();
	}

	@Override
	public String getJobdata() {
		return _root.path("jobdata").asText();
	}

	/**
	 * An item without requirements gets empty ones, which every worker satisfies.
	 */
	@Override
	public AttributesJson getJobAttributesInfo() throws Exception {
		JsonNode attributes = _root.path("AttributesInfo");
		return attributes.isMissingNode() ? new AttributesJson(_appName) : new AttributesJson(attributes.toString(), _appName);
	}

	@Override
	public String getRetryInfo() {
		return _root.path("retryInfo").toString();
	}

	@Override
	public void setRetryInfo(JsonNode retryInfo) {
		_root.set("retryInfo", retryInfo);
	}

	@Override
	public String asText() {
		return _root.toString();
	}
}
