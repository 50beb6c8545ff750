package tenx.common.ring.core.state;

import tenx.common.ring.core.worker.IWorker;

/**
 * Worker-side state keeper; adds slot release to the shared ring contract.
 */
public interface IWorkerStateKeeper extends IStateKeeper{

	public void registerCallbacks(IWorker worker) ;

	/**
	 * It decrements current capacity by 1, if there are any existing occupied slots.
	 * @throws Exception
	 */
	public void freeUpSlot() throws Exception;
}
