package tenx.common.zookeeper;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooDefs;

import tenx.common.utils.Snippets;

/**
 * Binds one child of _rootPath: an ephemeral "bound" child marks it, so no other reader binds it
 * while this session holds it.
 */
public class BasicBindingGate extends BaseGate {

	public static final String BOUND = "bound";
	private String _rootPath;
	private String _nodePath;

	/**
	 * Opens a client of its own and makes the root node, with its missing parents.
	 */
	public BasicBindingGate(String rootPath, String appName) throws Exception {
		super(appName);
		Snippets.ThrowIfNullOrEmptyString(rootPath, "rootPath cannot be null or empty !");
		_rootPath = rootPath;
		createPersistentNode(rootPath, true);
	}

	public BasicBindingGate(NZookeeper zk, String rootPath, String appName) {
		super(zk, appName);
		Snippets.ThrowIfNullOrEmptyString(rootPath, "rootPath cannot be null or empty !");
		_rootPath = rootPath;
	}

	public String getRootPath() {
		return _rootPath;
	}

	/**
	 * False when another reader holds the node or it is gone.
	 */
	public boolean bind(String node) throws Exception {
		String my_name = "bind";
		try {
			_zk.create(_rootPath + "/" + node + "/" + BOUND, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			_nodePath = _rootPath + "/" + node;
			return true;
		} catch (KeeperException.NodeExistsException | KeeperException.NoNodeException e) {
			return false;
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	public String read() throws Exception {
		return readNode(_nodePath);
	}

	public void unbind() throws Exception {
		_zk.delete(_nodePath + "/" + BOUND, -1);
	}

	/**
	 * Deletes the bound node and everything under it.
	 */
	public void delete() throws Exception {
		ZKUtil.deleteRecursive(_zk, _nodePath);
	}
}
