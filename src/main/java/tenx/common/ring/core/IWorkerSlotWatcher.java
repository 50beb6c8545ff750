package tenx.common.ring.core;

/***
 * <enUS>
 * Implement this interface to get notified when a worker slot becomes available
 * to accept a new backlog item
 * and provide the implementation in the onSlotFreedup function
 * </enUS>
 */
public interface IWorkerSlotWatcher {
	/**
	 * The passed IContext carries the details for the freed slot.
	 */
	public void onSlotFreedup(final IContext context);
}
