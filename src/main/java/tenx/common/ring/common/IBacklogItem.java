/*
 * What the ring needs from a backlog item: its id and priority, a job built from its type and
 * data, the worker attributes it requires, and its retry state.
 */
package tenx.common.ring.common;

import com.fasterxml.jackson.databind.JsonNode;

import tenx.common.job.IJob;
import tenx.common.json.AttributesJson;

public interface IBacklogItem {
	String getId();
	BacklogItemPriority getPriority();
	IJob getJob() throws Exception;
	String getJobType();
	String getJobdata();
	AttributesJson getJobAttributesInfo() throws Exception;
	String getRetryInfo();
	void setRetryInfo(JsonNode retryInfo);
	String asText();
}
