package tenx.common.zookeeper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;

/**
 * Base of the ring's ZooKeeper gates: opens their client and holds the node calls they share. A
 * gate closes only a client it opened itself.
 */
public abstract class BaseGate {

	public static final String ZOOKEEPER_SERVERS = "common.zookeeper.servers";
	public static final String ZOOKEEPER_SESSION_TIMEOUT = "common.zookeeper.session.timeout";
	protected NZookeeper _zk;
	protected Tracer _t;
	private boolean _ownClient = false;

	protected BaseGate(String appName) throws Exception {
		this(getZooKeeper(null, appName), appName);
		_ownClient = true;
	}

	protected BaseGate(NZookeeper zk, String appName) {
		Snippets.ThrowIfNull(zk, "zk cannot be null !");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_zk = zk;
		_t = new Tracer(appName, getClass().getSimpleName());
	}

	/**
	 * Opens a client on the configured servers and waits until it is connected. The watcher, when
	 * given, gets the node events of the client's default watches.
	 */
	public static NZookeeper getZooKeeper(Watcher watcher, String appName) throws Exception {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		String servers = AppConfig.getString(ZOOKEEPER_SERVERS);
		int timeout = AppConfig.getInt(ZOOKEEPER_SESSION_TIMEOUT);
		CountDownLatch connected = new CountDownLatch(1);
		NZookeeper zk = new NZookeeper(servers, timeout, event -> {
			if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
				connected.countDown();
			}
			if (watcher != null && event.getType() != Watcher.Event.EventType.None) {
				watcher.process(event);
			}
		});
		if (!connected.await(timeout, TimeUnit.MILLISECONDS)) {
			zk.close();
			throw new IllegalStateException("Unable to connect to the zookeeper servers : " + servers);
		}
		return zk;
	}

	/**
	 * Creates the node, with its missing parents as persistent nodes when createParents is set. A
	 * node that exists already is no error. Returns the path created.
	 */
	protected String create(String path, String data, CreateMode mode, boolean createParents) throws Exception {
		String my_name = "create";
		try {
			for (int i = path.indexOf('/', 1); createParents && i > 0; i = path.indexOf('/', i + 1)) {
				create(path.substring(0, i), null, CreateMode.PERSISTENT, false);
			}
			return _zk.create(path, data == null ? null : data.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
		} catch (KeeperException.NodeExistsException e) {
			return path;
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	public void createPersistentNode(String path, boolean createParents) throws Exception {
		create(path, null, CreateMode.PERSISTENT, createParents);
	}

	public void createPersistentNode(String path, String data, boolean createParents) throws Exception {
		create(path, data, CreateMode.PERSISTENT, createParents);
	}

	public boolean exists(String path) throws Exception {
		return _zk.exists(path, false) != null;
	}

	public List<String> getChildren(String path) throws Exception {
		return _zk.getChildren(path);
	}

	protected String readNode(String path) throws Exception {
		byte[] data = _zk.getData(path, false, null);
		return data == null ? null : new String(data);
	}

	public boolean isConnected() {
		return !_zk.hasSessionExpired();
	}

	public void close() throws InterruptedException {
		if (_ownClient) {
			_zk.close();
		}
	}
}
