/*
 * Checks, one at a time, the parts that master and worker rest on, using the shared ZooKeeper
 * where a part needs it. The parts are the simple load balancer, the retry strategy, the master
 * backlog reader over this ring's backlogs nodes, RingContext locking and copying, ZkNodeWatch
 * re-arming, and the factories' refusal of unknown type names. The balancer tests drive a Workers
 * stub instead of a ring. addWorker fills the stub's maps before telling the balancer, and freed
 * slots are reported through the watcher the balancer registers on the stub.
 */
package tenx.common.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper.CreateMode;
import org.junit.jupiter.api.Test;

import tenx.common.json.AttributesJson;
import tenx.common.ring.common.BacklogItem;
import tenx.common.ring.common.IBacklogItem;
import tenx.common.ring.common.ZkNodeWatch;
import tenx.common.ring.core.IWorkerSlotWatcher;
import tenx.common.ring.core.backlogreader.BacklogReaderFactory;
import tenx.common.ring.core.backlogreader.IBacklogReader;
import tenx.common.ring.core.errorhandling.SimpleErrorHandlingStrategy;
import tenx.common.ring.core.loadbalance.ILoadBalancer;
import tenx.common.ring.core.loadbalance.LoadBalancerFactory;
import tenx.common.ring.core.state.IConnectWorker;
import tenx.common.ring.core.state.StateKeeperFactory;
import tenx.common.ring.core.state.zk.RingContext;
import tenx.common.zookeeper.GeneralLockGate;

/**
 * The rules that the jobs rest on: load balancing, retries, backlog reading, contexts, factories.
 */
public class RulesTest extends RingTestSupport {

	/**
	 * Workers held in memory, as the master's state keeper hands them to the balancer.
	 */
	private static class Workers implements IConnectWorker {
		/**
		 * Maps each worker name to JSON in the shape a worker node holds: user attributes and max
		 * slots.
		 */
		Map<String, String> data = new HashMap<String, String>();
		/**
		 * Busy slots per worker; blockSlot raises the count by one and returns the new value, as
		 * reserving a slot does.
		 */
		Map<String, Integer> busy = new HashMap<String, Integer>();
		/**
		 * Set when the balancer registers itself; tests call it to report a freed slot.
		 */
		IWorkerSlotWatcher watcher;

		public void registerWorkerSlotChangeCallbacks(IWorkerSlotWatcher workerSlotWatcher) {
			watcher = workerSlotWatcher;
		}

		public List<String> getWorkers() {
			return new ArrayList<String>(data.keySet());
		}

		public String getWorkerData(String worker) {
			return data.get(worker);
		}

		public int getWorkerBusySlots(String worker) {
			return busy.getOrDefault(worker, 0);
		}

		public int blockSlot(String worker) {
			// merge starts an unknown worker at 1 and adds 1 otherwise; for example, busy 1
			// becomes 2.
			return busy.merge(worker, 1, Integer::sum);
		}
	}

	private static void addWorker(ILoadBalancer balancer, Workers workers, String worker, String team, int max, int busy) throws Exception {
		// The data is stored before the balancer is told, so it is there if the balancer reads it
		// on add.
		workers.data.put(worker, "{\"AttributesInfo\":{\"user\":{\"team\":\"" + team + "\"}},\"slots\":{\"max\":" + max + "}}");
		workers.busy.put(worker, busy);
		balancer.addWorker(worker);
	}

	private static AttributesJson team(String team) throws Exception {
		return new AttributesJson("test").setUserRequirement("team", team);
	}

	@Test
	void loadBalancerPicksMatchingWorkersInTurn() throws Exception {
		ILoadBalancer balancer = LoadBalancerFactory.get("simpleloadbalancer", "test");
		Workers workers = new Workers();
		balancer.setWorkerConnector(workers);
		// With no workers at all, the pick is null.
		assertNull(balancer.getSuitableWorker(team("red")));
		addWorker(balancer, workers, "a", "red", 1, 0);
		addWorker(balancer, workers, "b", "blue", 1, 0);
		addWorker(balancer, workers, "c", "red", 1, 0);
		List<String> picked = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			picked.add(balancer.getSuitableWorker(team("red")));
		}
		// Picks alternate between the two red workers, a and c, and skip blue b.
		assertEquals(List.of("a", "c", "a", "c"), picked);
		assertNull(balancer.getSuitableWorker(team("green")));
		// An item with no requirements matches any worker; the pick here is a.
		assertEquals("a", balancer.getSuitableWorker(new AttributesJson("test")));
		balancer.removeWorker("c");
		// Once c is removed, a is the only red worker, so it is picked every time.
		assertEquals("a", balancer.getSuitableWorker(team("red")));
		assertEquals("a", balancer.getSuitableWorker(team("red")));
	}

	/**
	 * Workers go down and come up again on the ring's event thread while the master picks.
	 */
	@Test
	void loadBalancerPicksWhileWorkersComeAndGo() throws Exception {
		ILoadBalancer balancer = LoadBalancerFactory.get("simpleloadbalancer", "test");
		Workers workers = new Workers();
		balancer.setWorkerConnector(workers);
		addWorker(balancer, workers, "a", "red", 1, 0);
		addWorker(balancer, workers, "b", "red", 1, 0);
		List<Exception> failures = Collections.synchronizedList(new ArrayList<Exception>());
		Thread events = new Thread(() -> {
			try {
				// Each of the 10000 rounds takes b away and back while the test thread picks; a
				// always matches, so a pick must never be null and no exception may surface.
				for (int i = 0; i < 10000; i++) {
					balancer.removeWorker("b");
					balancer.addWorker("b");
				}
			} catch (Exception e) {
				failures.add(e);
			}
		});
		events.start();
		while (events.isAlive()) {
			assertNotNull(balancer.getSuitableWorker(team("red")));
		}
		assertEquals(List.of(), failures);
	}

	@Test
	void loadBalancerReservesSlotsUntilTheyAreFreed() throws Exception {
		ILoadBalancer balancer = LoadBalancerFactory.get("simpleloadbalancer", "test");
		Workers workers = new Workers();
		balancer.setWorkerConnector(workers);
		// Max 3 with 1 busy leaves two free: two reservations succeed, the third is refused, and
		// busy reaches 3.
		addWorker(balancer, workers, "a", "red", 3, 1);
		assertTrue(balancer.hasFreeSlot("a"));
		assertTrue(balancer.hasFreeSlot("a"));
		assertFalse(balancer.hasFreeSlot("a"));
		assertEquals(3, workers.busy.get("a"));
		// Each freed slot allows exactly one more reservation.
		workers.watcher.onSlotFreedup(new RingContext().setWorker("a"));
		assertTrue(balancer.hasFreeSlot("a"));
		assertFalse(balancer.hasFreeSlot("a"));
		workers.watcher.onSlotFreedup(new RingContext().setWorker("a"));
		// A removed worker has no free slot, even after a slot was freed just before.
		balancer.removeWorker("a");
		assertFalse(balancer.hasFreeSlot("a"));
	}

	@Test
	void errorHandlingAllowsTriesUpToTheMaximum() throws Exception {
		SimpleErrorHandlingStrategy strategy = new SimpleErrorHandlingStrategy("test");
		// tries 1 of maxTries 2 allows a retry; updateNumberOfTries raises tries to 2, and then no
		// retry is allowed. An item without retryInfo is never retried.
		IBacklogItem item = new BacklogItem(item("e1", "HIGH", TestJob.class, "j", "d", ",\"retryInfo\":{\"maxTries\":2,\"tries\":1}"), "test");
		assertTrue(strategy.canRetry(item));
		strategy.updateNumberOfTries(item, "w");
		assertTrue(item.getRetryInfo().contains("\"tries\":2"));
		assertFalse(strategy.canRetry(item));
		assertFalse(strategy.canRetry(new BacklogItem(item("e2", "HIGH", TestJob.class, "j", "d", ""), "test")));
	}

	@Test
	void backlogReaderReadsByPriorityAndDelaysUnreadsAndAbandons() throws Exception {
		IBacklogReader reader = BacklogReaderFactory.get("zk-master-backlog-reader", null, "test");
		submit("l1", "LOW", TestJob.class, "j", "d", "");
		for (String id : List.of("h1", "h2", "h3")) {
			submit(id, "HIGH", TestJob.class, "j", "d", "");
		}
		// HIGH is read before LOW, and within a priority in submission order.
		assertEquals("h1", reader.next().getId());
		// While the first reader holds h1, a second reader gets h2; closing the second reader
		// makes h2 readable again.
		IBacklogReader other = BacklogReaderFactory.get("zk-master-backlog-reader", null, "test");
		assertEquals("h2", other.next().getId());
		other.close();
		// After the delay, h1 comes back after h2 but before h3. Each item is deleted once read.
		reader.delay("h1", 1);
		List<String> read = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			read.add(reader.next().getId());
			reader.delete(read.get(i));
		}
		assertEquals(List.of("h2", "h1", "h3"), read);
		// Only l1 is left in the main backlog.
		assertEquals(List.of("l1"), mainItems().stream().map(n -> n.split("_")[0]).toList());
		assertEquals("l1", reader.next().getId());
		// unread returns the item, so the next read yields it again.
		reader.unread("l1");
		assertEquals("l1", reader.next().getId());
		// An abandoned item is not read again, neither by this reader nor by a new one. Its node
		// stays in the backlog with a backlog-abandon child.
		reader.abandon("l1");
		assertNull(reader.next());
		reader.close();
		IBacklogReader later = BacklogReaderFactory.get("zk-master-backlog-reader", null, "test");
		assertNull(later.next());
		later.close();
		assertTrue(exists("/" + ring + "/backlogs/LOW/" + mainItems().get(0) + "/backlog-abandon"));
	}

	@Test
	void lockedContextRefusesChangesAndItsCopyIsAnEditableDeepCopy() throws Exception {
		IBacklogItem item = new BacklogItem(item("c1", "HIGH", TestJob.class, "j", "d", ""), "test");
		RingContext context = new RingContext();
		// After lock, setters and clear throw IllegalStateException.
		context.setMaster("m").setBacklogItem(item).lock();
		assertThrows(IllegalStateException.class, () -> context.setWorker("w"));
		assertThrows(IllegalStateException.class, () -> context.clear());
		// The copy is editable, keeps the master, and holds a distinct BacklogItem with the same
		// text.
		RingContext copy = new RingContext(context);
		copy.setWorker("w");
		assertEquals("m", copy.getMaster());
		assertNotSame(item, copy.getBacklogItem());
		assertEquals(item.asText(), copy.getBacklogItem().asText());
		// getWorker on the locked original throws too; its worker was never set.
		assertThrows(IllegalStateException.class, () -> context.getWorker());
	}

	/**
	 * A child added while the watch reads the node, before it watches again, fires once more.
	 */
	@Test
	void nodeWatchSeesAChildAddedWhileItReads() throws Exception {
		String node = create("/" + ring + "/watched", null, CreateMode.PERSISTENT);
		List<List<String>> seen = Collections.synchronizedList(new ArrayList<List<String>>());
		GeneralLockGate gate = new GeneralLockGate("test");
		// On the first event, which sees one child, the handler adds a second child before
		// re-arming. The test expects a second event that sees both children, so a change made
		// between reading and watching is not lost.
		new ZkNodeWatch(gate, node, "test") {
			protected void processEvent() throws Exception {
				List<String> children = _zookeeper.getChildren(_nodePath);
				seen.add(children);
				if (children.size() == 1) {
					create(node + "/b", null, CreateMode.PERSISTENT);
				}
				setWatchIfNotWatching();
			}

			protected void nodeDeletedEvent() {
			}
		}.watch();
		create(node + "/a", null, CreateMode.PERSISTENT);
		await("the second child to be seen", () -> seen.size() == 2);
		assertEquals(2, seen.get(1).size());
		gate.close();
	}

	@Test
	void factoriesRefuseUnknownTypes() {
		// Every factory throws IllegalArgumentException for a type name it does not know.
		assertThrows(IllegalArgumentException.class, () -> LoadBalancerFactory.get("roundrobin", "test"));
		assertThrows(IllegalArgumentException.class, () -> BacklogReaderFactory.get("file", "w", "test"));
		assertThrows(IllegalArgumentException.class, () -> StateKeeperFactory.getMasterStateKeeper("etcd", "test"));
		assertThrows(IllegalArgumentException.class, () -> StateKeeperFactory.getSlaveStateKeeper("etcd", "test"));
	}
}
