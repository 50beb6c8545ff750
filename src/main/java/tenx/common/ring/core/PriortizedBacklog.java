/*
 * Merges one CachedBindGate per priority name, each rooted at backlogsNodePath/priority, into a
 * single backlog. bind() asks the gates in the order BacklogItemPriority.toListOfStrings() gives
 * and returns the first short name any gate yields, so earlier priorities are served first.
 * _gateMappings records which gate bound each name, so read, unbind, delay, delete and abandon
 * reach that gate. Every call except read removes the mapping. Only bind and read check the
 * sessions first.
 */
package tenx.common.ring.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tenx.common.ring.common.BacklogItemPriority;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

public class PriortizedBacklog {

	private static final String className = "PriortizedBacklog";
	private String _backlogsRootPath;
	private int _bufferSize;
	/**
	 * One gate per priority, in priority-list order.
	 */
	private List<CachedBindGate> _prioriyBindingGates;
	/**
	 * Bound short name to the gate that bound it; a short name maps to at most one gate at a time.
	 */
	private HashMap<String, CachedBindGate> _gateMappings;
	private final String _appName;
	private Tracer _t;

	public PriortizedBacklog(String backlogsNodePtah, int bufferSize, String appName) throws Exception {
		Snippets.ThrowIfNullOrEmptyString(backlogsNodePtah,
				"backlogsNodePtah cannot be null or empty!");
		this._backlogsRootPath = backlogsNodePtah;

		Snippets.ThrowIfLessThan(1, bufferSize);

		this._bufferSize = bufferSize;
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_appName = appName;
		
		this._gateMappings = new HashMap<String, CachedBindGate>();
		this._prioriyBindingGates = new ArrayList<CachedBindGate>();

		this._t = new Tracer(this._appName, className);
		
		this.initialize();
	}

	private void initialize() throws Exception {

		String my_name = "initialize";
		try {
			List<String> priorities = BacklogItemPriority.toListOfStrings();

			// The list order here fixes the order in which bind() tries the priorities.
			for (String p : priorities) {
				String nodePath = this._backlogsRootPath + "/" + p;
				CachedBindGate gate = new CachedBindGate(nodePath, this._bufferSize, this._appName);
				this._prioriyBindingGates.add(gate);
			}

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}

	}

	/**
	 * If any gate's session has expired, the whole call fails.
	 */
	private void throwIfZkSessionEpired() {
		for (CachedBindGate g : this._prioriyBindingGates) {
			if (!g.isConnected()) {
				throw new IllegalStateException(
						"ZOOKEEPER CONNECTION EXPIRED !!!");
			}
		}
	}

	public synchronized String bind() throws Exception {
		String my_name = "bind";
		try {

			throwIfZkSessionEpired();

			for (CachedBindGate gate : this._prioriyBindingGates) {
				// A null result can mean an empty buffer, a short name already bound in that gate,
				// or a failed bind, so the loop moves on to the next priority.
				String node = gate.bind();

				if (Snippets.IsStringNullOrEmpty(node)) {
					continue;
				}

				// A name that another priority holds bound moves back in this gate until that
				// node is done with, since callers name nodes by it.
				if (this._gateMappings.containsKey(node)) {
					// Passing _bufferSize as the position caps at the buffer length. With
					// bufferSize 3 and one name left in that gate's buffer, the node goes in after
					// it.
					gate.delay(node, this._bufferSize);
					continue;
				}

				this._gateMappings.put(node, gate);
				
				_t.debug(my_name, "Bound to the node :" + node);
				
				return node;
			}

			// Reached only when no gate yielded a name.
			return null;
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	public synchronized String read(String node) throws Exception {
		String my_name = "read";
		try {

			throwIfZkSessionEpired();

			Snippets.ThrowIfNullOrEmptyString(node,
					"node cannot be null or empty!");

			if (!this._gateMappings.containsKey(node)) {
				throw new IllegalStateException(
						"Need to call bind() before calling read()");
			}

			CachedBindGate gate = this._gateMappings.get(node);

			// The mapping is kept, so read can be repeated until the name is released.
			String data = gate.read(node);
			
			_t.debug(my_name, "Read Data : " + data);
			
			return data;
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	public synchronized void unbind(String node) throws Exception {
		String my_name = "unbind";
		try {

			Snippets.ThrowIfNullOrEmptyString(node,
					"node cannot be null or empty!");

			if (!this._gateMappings.containsKey(node)) {
				throw new IllegalStateException(
						"Need to call bind() before calling unbind()");
			}

			// The mapping is removed before delegating, so after this call the name can come back
			// from any gate's bind().
			CachedBindGate gate = this._gateMappings.remove(node);

			gate.unbind(node);
			
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	public synchronized void delay(String node, int num) throws Exception {
		String my_name = "delay";
		try {

			Snippets.ThrowIfNullOrEmptyString(node,
					"node cannot be null or empty!");

			if (!this._gateMappings.containsKey(node)) {
				throw new IllegalStateException(
						"Need to call bind() before calling delay()");
			}

			CachedBindGate gate = this._gateMappings.remove(node);

			// The gate reinserts the node at min(num, buffer size), so it is offered again by this
			// same gate.
			gate.delay(node, num);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	public synchronized void delete(String node) throws Exception {
		String my_name = "delete";
		try {

			Snippets.ThrowIfNullOrEmptyString(node,
					"node cannot be null or empty!");

			if (!this._gateMappings.containsKey(node)) {
				throw new IllegalStateException(
						"Need to call bind() before calling delete()");
			}

			CachedBindGate gate = this._gateMappings.remove(node);

			// The gate removes the node in ZooKeeper and records it for pruning.
			gate.delete(node);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	public synchronized void close() {
		String my_name = "close";
		try {

			// Each gate closes its own bound gates and session.
			for (CachedBindGate g : this._prioriyBindingGates) {
				g.close();
			}

		} catch (Exception e) {
			_t.warn(my_name, e);
			throw e;
		}
	}
	
	public synchronized void abandon(String node) throws Exception
	{
		String my_name = "abandon";
		try {

			Snippets.ThrowIfNullOrEmptyString(node,
					"node cannot be null or empty!");

			if (!this._gateMappings.containsKey(node)) {
				throw new IllegalStateException(
						"Need to call bind() before calling delete()");
			}

			CachedBindGate gate = this._gateMappings.remove(node);

			// The gate writes the abandon marker, so no later load of that priority offers this
			// node again.
			gate.abandon(node);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}
}
