/*
 * Hands out the children of one ZooKeeper node one at a time. Up to cacheSize unbound children are
 * buffered in the order set by the sequential-node comparator, and each is bound through its own
 * BasicBindingGate over a shared session. bind() reloads the buffer only when the buffer is empty
 * and _poll is set. _poll is set by a children-changed watch, or when a load left children behind.
 * Callers use the returned short name with read(), then with one of unbind, delay, delete or
 * abandon. Each of those four drops the name's mapping, so the name must be bound again before any
 * further call.
 */
package tenx.common.ring.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

import tenx.common.ring.common.RingEvent;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.common.zookeeper.BaseGate;
import tenx.common.zookeeper.BasicBindingGate;
import tenx.common.zookeeper.NZookeeper;

public class CachedBindGate implements Watcher {
	private static String _className = "CachedBindGate";
	private String _rootPath;
	/**
	 * When true, the next bind() that finds the buffer empty reloads it from ZooKeeper; it starts
	 * true so the first bind() loads.
	 */
	private boolean _poll = true;
	private NZookeeper _zk;
	/**
	 * Full node name to the gate holding that node's binding.
	 */
	private HashMap<String, BasicBindingGate> _gates;
	/**
	 * Short name (text before the first "_") to full node name for each bound node; bind() refuses
	 * a second node with a short name already here.
	 */
	private HashMap<String, String> _nodesNameNormailzedInfo;
	private int _bufferSize;
	/**
	 * Full node names waiting to be bound. loadBuffer stops at _bufferSize, but delay() inserts
	 * regardless of size.
	 */
	private LinkedList<String> _buffer;
	/**
	 * Names that are buffered, bound, delayed, or finished but not yet pruned; loadBuffer skips
	 * them so a node is not buffered twice.
	 */
	private List<String> _activeBacklogs;
	/**
	 * Names deleted or abandoned here, oldest first; manageActiveBacklogs trims them together with
	 * their active entries.
	 */
	private List<String> _processedBacklogs;
	/**
	 * Keeps watch() from registering a second children watch before the pending one fires.
	 */
	private boolean _watching = false;
	private final String _appName;
	private Tracer _t;
	

	public CachedBindGate(String rootNodePath, int cacheSize, String appName)
			throws Exception {

		Snippets.ThrowIfNullOrEmptyString(rootNodePath,
				"rootNodePath cannot be null or empty !");

		this._rootPath = rootNodePath;

		Snippets.ThrowIfLessThan(1, cacheSize);

		this._bufferSize = cacheSize;
		Snippets.ThrowIfNullOrEmptyString(appName,
				"appName cannot be null or empty !");
		_appName = appName;
		
		initialize();
	}

	private void initialize() throws Exception {

		this._buffer = new LinkedList<String>();
		
		this._activeBacklogs = new ArrayList<String>();
		
		this._processedBacklogs = new ArrayList<String>();
		
		this._zk = BaseGate.getZooKeeper(this, this._appName);

		BasicBindingGate gate = new BasicBindingGate(this._rootPath,
				this._appName);
		gate.close();

		// Registers the children watch so that changes under the root set _poll.
		this.watch();

		this._gates = new HashMap<String, BasicBindingGate>();

		this._nodesNameNormailzedInfo = new HashMap<String, String>();
		
		this._t = new Tracer(this._appName, _className);
	}

	private synchronized void loadBuffer() throws Exception {
		
		String my_name = "loadBuffer";

		try {
			
			_t.debug(my_name, "Loading backlogs from zookeeper servers...");

			// Cleared first, so later binds do not reload unless children are left over below or a
			// watch event sets it again.
			_poll = false;

			List<String> nodes = _zk.getChildren(_rootPath);

			// The "locks" child is never offered as a backlog.
			nodes.remove("locks");

			Collections.sort(nodes, NZookeeper.ZK_SEQUENTIAL_NODE_COMPARATOR);

			// Trimming runs before the skip checks, so names it releases can be buffered again in
			// this same pass.
			manageActiveBacklogs();
			
			if (nodes.size() == 0) {
				_t.debug(my_name, "No backlogs found in zk Servers...");
				return;
			}

			for (String n : nodes) {

				// The buffer may already hold delayed names, which count toward the cap.
				if (_buffer.size() >= _bufferSize) {
					break;
				}

				String nodePath = _rootPath + "/" + n;

				if(this._activeBacklogs.contains(n))
					continue;
				

				List<String> children = _zk.getChildren(nodePath);

				// A child named "bound", or the marker that abandon() writes, excludes the node
				// from buffering.
				if (children.contains("bound")
						|| children.contains(RingEvent.BACKLOG_ABANDON.toString()))
					continue;

				this._buffer.add(n);
				this._activeBacklogs.add(n);
				_t.debug(my_name, "Node : " + n + " added to the backlog reader buffer ..");
			}

			// Skipped and unreached children both count. With 5 children, cache size 3 and 3
			// buffered, 2 remain, so _poll is set and the next empty buffer reloads.
			if (nodes.size() - _buffer.size() > 0) {
				_poll = true;
			}

			_t.debug(my_name,"Loading done.. Total loaded backlogs : " + this._buffer.size());

		} catch (Exception e) {

			_t.error(my_name, e);
			throw e;
		}

	}
	
	private void manageActiveBacklogs()
	{
		String my_name = "manageActiveBacklogs";
		try
		{
			// With cache size 3, once 30 names are processed the oldest 15 leave both lists, which
			// bounds memory and lets any such node that still exists be buffered again.
			if(this._processedBacklogs.size() >= this._bufferSize * 10)
			{
				Iterator<String> itr = this._processedBacklogs.iterator();
				
				int c = this._processedBacklogs.size() / 2;
				
				while(itr.hasNext() && c > 0)
				{
					String item = itr.next();
					this._activeBacklogs.remove(item);
					itr.remove();
					c--;
				}				
			}
		}
		catch(Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
	}

	public synchronized String bind() throws Exception {
		String my_name = "bind";
		try {

			throwIfZkSessionExpired();

			// If _poll is clear, an empty buffer stays empty and callers get null until a watch
			// event sets it.
			if (this._buffer.isEmpty() && _poll) {
				loadBuffer();
			}

			String node = null;

			if (!this._buffer.isEmpty()) {
				node = this._buffer.remove();
			}

			if (Snippets.IsStringNullOrEmpty(node)) {
				return null;
			}

			// Callers name a node by the part before "_". A node whose name another bound node
			// holds is left unbound and leaves _activeBacklogs, so a later load buffers it again.
			if (this._nodesNameNormailzedInfo.containsKey(node.split("_")[0])) {
				this._activeBacklogs.remove(node);
				return null;
			}

			// Each bound node gets its own gate over the shared session.
			BasicBindingGate bbGate = new BasicBindingGate(_zk, this._rootPath,
					this._appName);

			// A node that fails to bind is not put back in the buffer, and it leaves
			// _activeBacklogs, so a later load can buffer it again.
			if (bbGate.bind(node)) {
				
				// Example: "job42_0000000007" is bound and returned as "job42".
				String[] splits = node.split("_");
				
				String nodeDisplyName = splits[0];
				
				this._nodesNameNormailzedInfo.put(nodeDisplyName, node);
				this._gates.put(node, bbGate);
				
				_t.debug(my_name, "Bound to the node : " + nodeDisplyName);
				
				return nodeDisplyName;
			} else {

				bbGate = null;
				this._activeBacklogs.remove(node);
				_t.error(my_name, "Invalid backlog item found : " + node);
				
				return null;
			}
		} catch (Exception e) {
			
			_t.error(my_name, e);
			throw e;
		}
	}

	public synchronized String read(String node) throws Exception {
		String my_name = "read";
		try {
			throwIfZkSessionExpired();

			Snippets.ThrowIfNullOrEmptyString(node,
					"node cannot be null or empty !");
			
			// node is the short name that bind() returned, not the full node name.
			if (!this._nodesNameNormailzedInfo.containsKey(node)) {
				throw new IllegalStateException(
						"Cannot read the node without binding to that node !");
			}
			
			String internalNodeName = this._nodesNameNormailzedInfo.get(node);

			BasicBindingGate g = this._gates.get(internalNodeName);

			return g.read();

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	public synchronized void unbind(String node) throws Exception {
		String my_name = "unbind";
		try {
			throwIfZkSessionExpired();

			Snippets.ThrowIfNullOrEmptyString(node,
					"node cannot be null or empty !");
			
			if (!this._nodesNameNormailzedInfo.containsKey(node)) {
				throw new IllegalStateException(
						"Cannot unbind the node without binding to that node !");
			}
			
			// Unbinding is a delay to index 0, so the next bind() retries this node first.
			delay(node, 0);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}
	
	public synchronized void abandon(String node) throws Exception
	{
		String my_name = "unbind";
		try {
			throwIfZkSessionExpired();

			Snippets.ThrowIfNullOrEmptyString(node,
					"node cannot be null or empty !");
			
			if (!this._nodesNameNormailzedInfo.containsKey(node)) {
				throw new IllegalStateException(
						"Cannot abandon the node without binding to that node !");
			}
			
			String internalNodeName = this._nodesNameNormailzedInfo.remove(node);

			BasicBindingGate g = this._gates.remove(internalNodeName);
			
			String abandonNode = g.getRootPath() + "/" + internalNodeName + "/" + RingEvent.BACKLOG_ABANDON.toString();
			
			// The marker child makes later loads skip this node even after it leaves
			// _activeBacklogs.
			g.createPersistentNode(abandonNode, false);
			
			g.unbind();
			
			// Recorded so manageActiveBacklogs can prune the name later.
			this._processedBacklogs.add(internalNodeName);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	public synchronized void delay(String node, int num) throws Exception {
		String my_name = "delay";
		try {
			throwIfZkSessionExpired();

			Snippets.ThrowIfNullOrEmptyString(node,
					"node cannot be null or empty !");

			Snippets.ThrowIfLessThan(0, num);
			
			if (!this._nodesNameNormailzedInfo.containsKey(node)) {
				throw new IllegalStateException(
						"Cannot call dealy on the node without binding to that node !");
			}
			
			// The node stays in _activeBacklogs, so a reload will not buffer it a second time.
			String internalNodeName = this._nodesNameNormailzedInfo.remove(node);

			BasicBindingGate g = this._gates.get(internalNodeName);

			g.unbind();

			// For buffer [a, b], num 5 inserts at index 2, the tail, and num 0 puts the node at
			// the head.
			int i = num > this._buffer.size() ? this._buffer.size() : num;

			this._buffer.add(i, internalNodeName);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}

	}

	public synchronized void delete(String node) throws Exception {
		String my_name = "delete";
		try {
			throwIfZkSessionExpired();

			Snippets.ThrowIfNullOrEmptyString(node,
					"node cannot be null or empty !");
			if (!this._nodesNameNormailzedInfo.containsKey(node)) {
				throw new IllegalStateException(
						"Cannot read the node without binding to that node !");
			}
			String internalNodeName = this._nodesNameNormailzedInfo.remove(node);


			BasicBindingGate g = this._gates.remove(internalNodeName);

			g.delete();
			
			// Recorded for pruning, like abandoned nodes.
			this._processedBacklogs.add(internalNodeName);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	public boolean isConnected() {
		return !_zk.hasSessionExpired();
	}

	/**
	 * Closes every bound gate and then the session; exceptions are logged, not thrown.
	 */
	public void close() {
		String my_name = "close";
		try {
			
			for (Map.Entry<String, BasicBindingGate> g : this._gates.entrySet()) {
				g.getValue().close();
			}
			this._zk.close();
			
		} catch (Exception e) {
			
			_t.error(my_name, e);
		}
	}

	@Override
	public synchronized void process(WatchedEvent event) {
		String my_name = "process";
		try {
			// ZooKeeper watches fire once, so the flag is cleared to let watch() register again
			// below.
			_watching = false;
			if (event.getType().equals(Watcher.Event.EventType.NodeChildrenChanged)) {
				_poll = true;
			}
		} catch (Exception ex) {
			_t.error(my_name, ex);
		} finally {
			try {

				if (_zk.hasSessionExpired()) {

				}

				// Re-registering in finally keeps a watch in place after any event type; an
				// expired session makes watch() throw, and that is only logged.
				watch();
			} catch (KeeperException ke) {

				_t.error(my_name, ke);
			} catch (Exception ex) {
				_t.error(my_name, ex);
			}
		}
	}

	private void watch() throws Exception {
		throwIfZkSessionExpired();

		if (!_watching) {
			_zk.watchChildren(_rootPath, this);
			_watching = true;
		}

	}

	private void throwIfZkSessionExpired() {
		if (_zk.hasSessionExpired()) {
			throw new IllegalStateException("ZOOKEEPER SESSION EXPIRED !!!");
		}
	}
}
