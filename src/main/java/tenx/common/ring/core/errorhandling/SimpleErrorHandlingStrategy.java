/*
 * Keeps retry state as JSON in each item's retry info, with the fields tries and maxTries.
 * canRetry only reads that JSON; updateNumberOfTries raises tries by one and writes the JSON back
 * into the item. Missing fields read as 0 through path().asInt().
 */
package tenx.common.ring.core.errorhandling;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.ring.common.IBacklogItem;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

public class SimpleErrorHandlingStrategy implements IErrorHandlingStrategy {

	/*
	 * Class name: used for logging
	 */
	private static final String _className = "SimpleErrorHandlingStrategy";
	private ObjectMapper _mapper;
	private Tracer _t;
	private final String _appName;

	public SimpleErrorHandlingStrategy(String appName) {

		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");

		this._mapper = new ObjectMapper();
		this._appName = appName;
		this._t = new Tracer(_appName, _className);
	}

	@Override
	public boolean canRetry(IBacklogItem item) throws Exception {
		final String my_name = "canRetry";
		try {
			Snippets.ThrowIfNull(item, "item cannot be null !");
			String retryInfo = item.getRetryInfo();

			JsonNode node = _mapper.readTree(retryInfo);

			// A retry is allowed if the next attempt number fits: tries 2 with maxTries 3 gives 3
			// <= 3, true; tries 3 gives 4 > 3, false. With maxTries absent, max is 0, so no retry
			// is allowed.
			int max = node.path("maxTries").asInt();
			int cur = node.path("tries").asInt();
			cur++;

			if (cur <= max) {
				return true;
			} else {
				_t.debug(my_name, "Backlog : " + item.getId() + " exceeded th emax number of tries: " + max);
				return false;
			}

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;

		}

	}

	@Override
	public IBacklogItem updateNumberOfTries(IBacklogItem item, String lastWorker) throws Exception {
		final String my_name = "updateNumberOfTires";
		try {
			Snippets.ThrowIfNull(item, "item cannot be null !");
			Snippets.ThrowIfNullOrEmptyString(lastWorker, "lastWorker cannot be null  or empty!");
			String retryInfo = item.getRetryInfo();

			JsonNode node = _mapper.readTree(retryInfo);

			int cur = node.path("tries").asInt();
			cur++;
			((ObjectNode) node).put("tries", cur);
			item.setRetryInfo(node);

			_t.debug(my_name, "Updated the number of tries for the backlog : " + item.getId());

			return item;

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;

		}

	}

}
