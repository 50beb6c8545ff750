package tenx.common.zookeeper;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * A ZooKeeper client with the calls that the ring's gates share.
 */
public class NZookeeper extends ZooKeeper {

	/**
	 * Orders sequential nodes "<name>_<sequence>" by their sequence, the oldest first.
	 */
	public static final Comparator<String> ZK_SEQUENTIAL_NODE_COMPARATOR = Comparator
			.comparing((String node) -> node.substring(node.lastIndexOf('_') + 1));

	public NZookeeper(String connectString, int sessionTimeout, Watcher watcher) throws IOException {
		super(connectString, sessionTimeout, watcher);
	}

	public List<String> getChildren(String path) throws KeeperException, InterruptedException {
		return getChildren(path, false);
	}

	public List<String> watchChildren(String path, Watcher watcher) throws KeeperException, InterruptedException {
		return getChildren(path, watcher);
	}

	/**
	 * True once the session has expired or the client is closed.
	 */
	public boolean hasSessionExpired() {
		return !getState().isAlive();
	}
}
