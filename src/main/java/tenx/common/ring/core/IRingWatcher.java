package tenx.common.ring.core;

/***
 * <enUS>
 * Implement this interface to catch events fired by the ring
 * and provide the implementation in the four functions
 * </enUS>
 */
public interface IRingWatcher {
	/**
	 * Every ring callback receives its details through the passed IContext.
	 */
	public void onMasterSelected(IContext context);
	
	public void onWorkerUp(IContext context);
	
	public void onWorkerDown(IContext context);
	
	public void onMasterDown(IContext context);
}
