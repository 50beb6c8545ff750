/*
 * Fluent contract for the context passed to the ring, backlog, system-command and slot watchers.
 * Setters return the context so calls can chain, and getters expose master, worker, backlog item,
 * id, priority, ring event, job and group. clear and lock return the context too.
 */
package tenx.common.ring.core;

import tenx.common.ring.common.BacklogItemPriority;
import tenx.common.ring.common.IBacklogItem;
import tenx.common.ring.common.RingEvent;

public interface IContext {
	public IContext setMaster(final String master) ;
	public IContext setWorker(final String worker);
	public IContext setBacklogItem(final IBacklogItem item) ;
	public IContext setBacklogItemId(final String id) ;
	public IContext setRingEvent(final RingEvent event);
	public RingEvent getRingEvent();
	public IBacklogItem getBacklogItem();
	public String getMaster();
	public String getWorker();
	public IContext setBacklogItemPriority(final BacklogItemPriority pri);
	public BacklogItemPriority getBacklogItemPriority();
	public String getBacklogItemId();
	public String getJobId();
	public String getGroupId();
	public IContext setjobId(final String jobId) ;
	public IContext setGroupId(final String groupId);
	public IContext clear();
	public IContext lock();
}
