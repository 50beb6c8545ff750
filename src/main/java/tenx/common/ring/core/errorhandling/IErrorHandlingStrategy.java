/*
 * Decides if a failed backlog item may retry, and counts each attempt.
 */
package tenx.common.ring.core.errorhandling;

import tenx.common.ring.common.IBacklogItem;

public interface IErrorHandlingStrategy {
	boolean canRetry(IBacklogItem item) throws Exception;
	IBacklogItem updateNumberOfTries(IBacklogItem item, String workerId) throws Exception;
}
