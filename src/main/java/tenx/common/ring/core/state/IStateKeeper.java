package tenx.common.ring.core.state;

import tenx.common.ring.common.RingEvent;
import tenx.common.ring.core.IContext;

/**
 * Contract shared by the master and worker state keepers; both IMasterStateKeeper and
 * IWorkerStateKeeper extend it.
 */
public interface IStateKeeper {
	
	/**
	 * Joins ring using the given ringId and unique instance id. If no ringId is provided, default
	 * will be used from the config.
	 * @param instanceId
	 * @throws Exception
	 */
	public void joinRing(String ringId , String instanceId) throws Exception ;

	/***
	 * Implements all registered callbacks
	 * @param state
	 * @param context
	 */
	public void eventResponse(RingEvent state, IContext context) ;
	
	public IContext getNewContext();

	public void shutdown() throws Exception;
	
	public boolean isConnected();
}
