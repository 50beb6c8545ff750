package tenx.common.ring.core;

/***
 * <enUS>
 * Implement this interface to catch system commands and provide the implementation in the respective command functions
 * </enUS>
 */
public interface ISysCommandWatcher {
	/**
	 * Each command handler receives its details through the passed IContext.
	 */
	public void onShutdownCommand(final IContext context);
	
	public void onStartCommand(final IContext context);
	
	public void onPauseCommand(final IContext context);
	
	public void onResumeCommand(final IContext context);
	
	public void onStopJobCommand(final IContext context);
	
	public void onBootupComplete(final IContext context);
}
