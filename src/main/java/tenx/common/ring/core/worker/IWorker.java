package tenx.common.ring.core.worker;

import tenx.common.ring.core.backlogreader.IBacklogReader;
import tenx.common.ring.core.state.IWorkerStateKeeper;

/**
 * Both setters must be called before start.
 */
public interface IWorker {

	/**
	 * Return instance id of the current worker instance
	 * @return instance id
	 */
	String getInstaceId();

	/**
	 * Setup a backlog reader for the worker 
	 * @param reader
	 * @return IWorker
	 */
	IWorker setBacklogReader(IBacklogReader reader);

	/**
	 * Setup state keeper for the worker
	 * 
	 * @param stateKeeper
	 * @return IWorker
	 */
	IWorker setStateKeeper(IWorkerStateKeeper stateKeeper);

	/**
	 * Starts the worker
	 * <p>
	 * @return IWorker -> return this object
	 */
	IWorker start() throws InterruptedException, Exception;

}
