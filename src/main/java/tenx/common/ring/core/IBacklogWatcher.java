package tenx.common.ring.core;

/***
 * <enUS>
 * Implement this interface to catch events fired by a backlog item
 * and provide the implementation in the onError, onStop, onPause or onComplete
 * functions
 * </enUS>
 */
public interface IBacklogWatcher {
	
	/***
	 * <enUS>
	 * Handle the backlog error event 
	 * </enUS>
	 */
	public void onError(IContext context);
	
	/***
	 * <enUS>
	 * Handle the backlog stop event 
	 * </enUS>
	 */
	public void onStop(IContext context);
	
	/***
	 * <enUS>
	 * Handle the backlog pause event 
	 * </enUS>
	 */
	public void onPause(IContext context);
	
	/***
	 * <enUS>
	 * Handle the backlog complete event 
	 * </enUS>
	 */
	public void onComplete(IContext context);
}
