package tenx.common.ring.common;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.common.zookeeper.GeneralLockGate;

/**
 * Base of the state keepers' watches on one node. A ZooKeeper watch fires once: process() sets it
 * again before it hands the event on, so a change made while processEvent reads the node fires
 * once more instead of being lost. After forget() later events are dropped and
 * setWatchIfNotWatching sets no watch.
 */
public abstract class ZkNodeWatch implements Watcher {

	private static final String _className = "ZkNodeWatch";
	protected GeneralLockGate _zookeeper;
	protected String _nodePath;
	protected boolean _watching = false;
	private boolean _forgotten = false;
	private Tracer _t;

	public ZkNodeWatch(GeneralLockGate zookeeper, String appName) {
		Snippets.ThrowIfNull(zookeeper, "zookeeper cannot be null !");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_zookeeper = zookeeper;
		_t = new Tracer(appName, _className);
	}

	public ZkNodeWatch(GeneralLockGate zookeeper, String nodePath, String appName) {
		this(zookeeper, appName);
		Snippets.ThrowIfNullOrEmptyString(nodePath, "nodePath cannot be null or empty !");
		_nodePath = nodePath;
	}

	/**
	 * Watches the node's children; the watch fires when the node is deleted too.
	 */
	public synchronized void watch() throws Exception {
		_zookeeper.watchChildren(_nodePath, this);
		_watching = true;
	}

	protected synchronized void forget() {
		_forgotten = true;
	}

	protected synchronized void setWatchIfNotWatching() throws Exception {
		if (!_watching && !_forgotten) {
			watch();
		}
	}

	/**
	 * Handles what the node holds before the first watch is set.
	 */
	protected void lookForMissedEvents() throws Exception {
		processEvent();
	}

	@Override
	public void process(WatchedEvent event) {
		String my_name = "process";
		try {
			// Connection state events leave the watch in place.
			if (_forgotten || event.getType() == Event.EventType.None) {
				return;
			}
			_watching = false;
			if (event.getType() == Event.EventType.NodeDeleted) {
				nodeDeletedEvent();
			} else {
				try {
					watch();
				} catch (KeeperException.NoNodeException e) {
					// The node is gone; processEvent finds that out for itself.
				}
				processEvent();
			}
		} catch (Exception e) {
			_t.error(my_name, e);
		}
	}

	protected abstract void processEvent() throws Exception;

	protected abstract void nodeDeletedEvent();
}
