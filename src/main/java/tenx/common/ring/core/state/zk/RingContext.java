/*
 * A string-keyed property bag passed to ring callbacks. It can carry a master, a worker, a backlog
 * item with its id and priority, the event, a job node path, and job and group ids. Setters
 * validate the argument, store it under a fixed key and return this, so calls can be chained. Most
 * getters throw IllegalStateException for a key never set; the backlog item id getter returns null
 * instead. After lock(), every setter and clear() throw, and the copy constructor builds an
 * unlocked copy through CloneObject.deepCopy.
 */
package tenx.common.ring.core.state.zk;

import java.util.HashMap;

import tenx.common.CloneObject;
import tenx.common.ring.common.BacklogItemPriority;
import tenx.common.ring.common.IBacklogItem;
import tenx.common.ring.common.RingEvent;
import tenx.common.ring.core.IContext;
import tenx.common.utils.Snippets;

public class RingContext implements IContext {

	// ring master
	public static final String KEY_MASTER = "master";
	// ring worker . Slave and worker is same
	public static final String KEY_WORKER = "worker";
	// backlog item
	public static final String KEY_BACKLOG_ITEM = "backlogItem";
	// zookeeper node path for the job
	public static final String KEY_JOB_ZK_NODE_PATH = "jobZKNodePath";
	// Backlog item's priority
	public static final String KEY_BACKLOG_ITEM_Priority = "backlogItemPriority";
	// Backlog item id
	public static final String KEY_BACKLOG_ITEM_ID = "backlogItemId";
	// Ring event
	public static final String KEY_RING_EVENT = "event";
	/**
	 * Keys written by setjobId and setGroupId and read by getJobId and getGroupId.
	 */
	public static final String KEY_JOB_ID = "job-id";
	public static final String KEY_JOB_GROUP_ID = "job-group-id";

	/**
	 * All values of this context, keyed by the KEY_ constants. The value types are mixed, so
	 * getters either cast or call toString.
	 */
	private HashMap<String, Object> _states;
	/**
	 * Once set, nothing resets this flag; only a new instance, including one from the copy
	 * constructor, starts unlocked.
	 */
	private boolean _locked = false;

	public RingContext(RingContext rc) throws Exception {
		// The map is copied through CloneObject.deepCopy, and the unchecked raw HashMap cast
		// restores the field type.
		_states = (HashMap) CloneObject.deepCopy(rc._states);
		// The copy starts unlocked even when rc was locked, so a locked context can serve as a
		// template for a modifiable one.
		_locked = false;
	}

	/**
	 * Every setter and clear call this first, so a locked context throws LOCKED before any
	 * argument check or write.
	 */
	private void throwIfLocked() {
		if (_locked) {
			throw new IllegalStateException("LOCKED: you cannot modify the locked instance!!");
		}
	}

	public RingContext() {
		_states = new HashMap<>();
	}

	@Override
	public IContext setMaster(String master) {
		throwIfLocked();
		// Master names must be non-empty. An empty string is rejected here, while ids set further
		// down only have to be non-null.
		Snippets.ThrowIfNullOrEmptyString(master, "master cannot be null or empty!");
		_states.put(KEY_MASTER, master);
		return this;
	}

	@Override
	public IContext setWorker(String slave) {
		throwIfLocked();
		Snippets.ThrowIfNullOrEmptyString(slave, "slave cannot be null or empty!");
		_states.put(KEY_WORKER, slave);
		return this;
	}

	@Override
	public IContext setBacklogItem(IBacklogItem item) {
		throwIfLocked();
		Snippets.ThrowIfNull(item, "job cannot be null !");
		_states.put(KEY_BACKLOG_ITEM, item);
		return this;
	}

	@Override
	public IContext setRingEvent(RingEvent event) {
		throwIfLocked();
		Snippets.ThrowIfNull(event, "master cannot be null !");
		_states.put(KEY_RING_EVENT, event);
		return this;
	}

	/**
	 * Shared lookup that throws for an absent key. The public getters check the key first, so
	 * their own message is the one normally seen.
	 */
	private Object get(String key) {
		if (_states.containsKey(key))
			return _states.get(key);
		else
			throw new IllegalStateException(key + " was not found in this context!");
	}

	public RingEvent getRingEvent() {
		if (!_states.containsKey(KEY_RING_EVENT))
			throw new IllegalStateException("Ring event  is not added to this context !!");
		return (RingEvent) get(KEY_RING_EVENT);
	}

	@Override
	public IBacklogItem getBacklogItem() {
		if (!_states.containsKey(KEY_BACKLOG_ITEM))
			throw new IllegalStateException("Backlog item  is not added to this context !!");
		return (IBacklogItem) get(KEY_BACKLOG_ITEM);
	}

	@Override
	public String getMaster() {
		if (!_states.containsKey(KEY_MASTER))
			throw new IllegalStateException("master is not added to this context !!");
		// Values stored by the string setters are Strings, so toString returns them unchanged.
		return get(KEY_MASTER).toString();
	}

	@Override
	public String getWorker() {
		if (!_states.containsKey(KEY_WORKER))
			throw new IllegalStateException("worker is not added to this context !!");
		return get(KEY_WORKER).toString();
	}

	@Override
	public IContext clear() {
		throwIfLocked();
		_states.clear();
		return this;
	}

	@Override
	public IContext lock() {
		// Locking blocks only writes; getters and toString keep working, and no method unlocks.
		_locked = true;
		return this;
	}

	public IContext setJobZooKeeperNodePath(String jobZKNodePath) {
		throwIfLocked();
		Snippets.ThrowIfNullOrEmptyString(jobZKNodePath, "jobZKNodePath cannot be null or empty!");
		_states.put(KEY_JOB_ZK_NODE_PATH, jobZKNodePath);
		return this;
	}

	public String getJobZookeeperNodePath() {
		if (!_states.containsKey(KEY_JOB_ZK_NODE_PATH))
			throw new IllegalStateException("zk node path is not added to this context !!");
		return get(KEY_JOB_ZK_NODE_PATH).toString();
	}

	@Override
	public IContext setBacklogItemPriority(BacklogItemPriority priority) {
		throwIfLocked();
		Snippets.ThrowIfNull(priority, "priority cannot be null !");
		_states.put(KEY_BACKLOG_ITEM_Priority, priority);
		return this;
	}

	@Override
	public String getBacklogItemId() {
		// Returns null instead of throwing when the id was not set.
		Object id = _states.get(KEY_BACKLOG_ITEM_ID);
		// Setters reject null ids, so a null result here can only mean the id was never set.
		return id == null ? null : id.toString();
	}

	@Override
	public BacklogItemPriority getBacklogItemPriority() {
		if (!_states.containsKey(KEY_BACKLOG_ITEM_Priority))
			throw new IllegalStateException("backlog item priority is not added to this context !!");
		return (BacklogItemPriority) get(KEY_BACKLOG_ITEM_Priority);
	}

	@Override
	public IContext setBacklogItemId(String id) {
		throwIfLocked();
		// Only null is rejected, so an empty id is accepted, unlike master, worker and node path.
		Snippets.ThrowIfNull(id, "id cannot be null !");
		_states.put(KEY_BACKLOG_ITEM_ID, id);
		return this;

	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String master = _states.containsKey(KEY_MASTER) ? _states.get(KEY_MASTER).toString() : null;
		String worker = _states.containsKey(KEY_WORKER) ? _states.get(KEY_WORKER).toString() : null;
		String event = _states.containsKey(KEY_RING_EVENT) ? _states.get(KEY_RING_EVENT).toString() : null;
		String bId = _states.containsKey(KEY_BACKLOG_ITEM_ID) ? _states.get(KEY_BACKLOG_ITEM_ID).toString() : null;
		String priority = _states.containsKey(KEY_BACKLOG_ITEM_Priority) ? _states.get(KEY_BACKLOG_ITEM_Priority).toString() : null;

		sb.append("Master : " + master + "\n");
		sb.append("Worker : " + worker + "\n");
		sb.append("Event : " + event + "\n");
		sb.append("Backlog Id : " + bId + "\n");
		sb.append("Backlog Priority : " + priority + "\n");

		return sb.toString();
	}

	@Override
	public String getJobId() {
		if (!_states.containsKey(KEY_JOB_ID))
			throw new IllegalStateException("Job id is not added to this context !!");
		// Job and group ids are stored as Strings by setjobId and setGroupId, so toString returns
		// them as given.
		return get(KEY_JOB_ID).toString();
	}

	@Override
	public String getGroupId() {
		if (!_states.containsKey(KEY_JOB_GROUP_ID))
			throw new IllegalStateException("Job group id is not added to this context !!");
		return get(KEY_JOB_GROUP_ID).toString();
	}

	@Override
	public IContext setGroupId(String id) {
		throwIfLocked();
		Snippets.ThrowIfNull(id, "id cannot be null !");
		// Only null is checked, so an empty group id is stored as-is.
		_states.put(KEY_JOB_GROUP_ID, id);
		return this;
	}

	@Override
	public IContext setjobId(String id) {
		throwIfLocked();
		Snippets.ThrowIfNull(id, "id cannot be null !");
		_states.put(KEY_JOB_ID, id);
		return this;
	}
}
