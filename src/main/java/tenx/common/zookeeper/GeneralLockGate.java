package tenx.common.zookeeper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZKUtil;

import tenx.common.utils.Snippets;

/**
 * Node calls of the state keepers, with locks on nodes. The lock on a node lives under its "locks"
 * child.
 */
public class GeneralLockGate extends BaseGate {

	public static final String LOCKS = "locks";
	private static final int LOCK_POLL_TIME = 20;
	private HashMap<UUID, String> _locks = new HashMap<UUID, String>();

	public GeneralLockGate(String appName) throws Exception {
		super(appName);
	}

	public void createEphemeralNode(String path, String data) throws Exception {
		create(path, data, CreateMode.EPHEMERAL, true);
	}

	public String createEphemeralSequentialNode(String path, String data) throws Exception {
		return create(path, data, CreateMode.EPHEMERAL_SEQUENTIAL, false);
	}

	public String createPersistentSequentialNode(String path, String data) throws Exception {
		return create(path, data, CreateMode.PERSISTENT_SEQUENTIAL, false);
	}

	public String readEphemeralNode(String path) throws Exception {
		return readNode(path);
	}

	/**
	 * Waits for the lock on the node at path and returns its key. The lock is an ephemeral
	 * sequential node under the node's "locks" child, held once it is the oldest there. The wait
	 * polls rather than watches: ZooKeeper runs every watch on one thread, and watches lock too.
	 */
	public UUID lock(String path) throws Exception {
		String my_name = "lock";
		try {
			String locksPath = path + "/" + LOCKS;
			create(locksPath, null, CreateMode.PERSISTENT, false);
			String lockPath = create(locksPath + "/lock-", null, CreateMode.EPHEMERAL_SEQUENTIAL, false);
			while (!lockPath.endsWith("/" + Collections.min(_zk.getChildren(locksPath)))) {
				Thread.sleep(LOCK_POLL_TIME);
			}
			UUID key = UUID.randomUUID();
			synchronized (_locks) {
				_locks.put(key, lockPath);
			}
			return key;
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	public void unlock(UUID key) throws Exception {
		String lockPath;
		synchronized (_locks) {
			lockPath = _locks.remove(key);
		}
		Snippets.ThrowIfNull(lockPath, "No lock is held with this key !");
		try {
			_zk.delete(lockPath, -1);
		} catch (KeeperException.NoNodeException e) {
			// The lock went with its node, which remove or a transaction deleted.
		}
	}

	private void throwIfNotLocked(UUID key) {
		synchronized (_locks) {
			Snippets.ThrowIfNull(_locks.get(key), "No lock is held with this key !");
		}
	}

	public String read(String path, UUID key) throws Exception {
		throwIfNotLocked(key);
		return readNode(path);
	}

	public void write(String path, String data, UUID key) throws Exception {
		throwIfNotLocked(key);
		_zk.setData(path, data.getBytes(), -1);
	}

	/**
	 * Deletes the node and everything under it.
	 */
	public void remove(String path) throws Exception {
		ZKUtil.deleteRecursive(_zk, path);
	}

	/**
	 * The node and every node under it, parents first.
	 */
	public List<String> getTree(String path) throws Exception {
		return ZKUtil.listSubTreeBFS(_zk, path);
	}

	public ZkTransaction getTransaction() {
		return new ZkTransaction(_zk);
	}

	public void commit(ZkTransaction t) throws Exception {
		t.commit();
	}

	public String getQualifiedNodePath(String path) {
		return path.startsWith("/") ? path : "/" + path;
	}

	public void watchNode(String path, Watcher watcher) throws Exception {
		_zk.exists(path, watcher);
	}

	public void watchChildren(String path, Watcher watcher) throws Exception {
		_zk.watchChildren(path, watcher);
	}
}
