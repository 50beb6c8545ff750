/*
 * Extends ZooKeeper's Transaction so that creates need no ACL argument. The queued operations
 * apply together on commit().
 */
package tenx.common.zookeeper;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Transaction;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Node changes that commit together or not at all.
 */
public class ZkTransaction extends Transaction {

	public ZkTransaction(ZooKeeper zk) {
		super(zk);
	}

	/**
	 * Every node is created with the open ACL. Returning this lets several creates be chained.
	 */
	public ZkTransaction create(String path, byte[] data, CreateMode mode) {
		create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
		return this;
	}
}
