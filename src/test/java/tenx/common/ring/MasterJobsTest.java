/*
 * Checks the ring master end to end against the shared in-JVM ZooKeeper. Each test builds nodes
 * under its own ring and starts the master, plus either a real worker or a fake one made of bare
 * nodes, through their main methods. It then polls the tree until the expected state appears.
 * Users submit items as sequential nodes under backlogs/<priority>; assigned items appear under
 * worker-backlogs/<worker>/<priority>, and that worker node's data holds its busy-slot count.
 * TestJob's static records show which items ran, and its released flag holds blocking items until
 * the test lets them go.
 */
package tenx.common.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.Test;

import tenx.common.ring.core.master.BasicMaster;
import tenx.common.utils.TenxUtilities;

/**
 * The master's jobs, M1 to M9, on a real ring.
 */
public class MasterJobsTest extends RingTestSupport {

	@Test
	void masterTakesMastershipBootsTheRingAndIsTheOnlyOneOnThisMachine() throws Exception {
		// The master of another machine, whose address starts with this one's, joined later.
		String other = TenxUtilities.getIPv4Address() + "2_master_other@9999999999";
		// The node is persistent and made before the master starts, so the master must take
		// mastership beside it; the listing below drops it and expects exactly one master of this
		// machine.
		create("/" + ring + "/master/" + other, null, CreateMode.PERSISTENT);
		startMaster();
		List<String> masters = children("/" + ring + "/master");
		masters.remove(other);
		assertEquals(1, masters.size());
		assertTrue(masters.get(0).startsWith(TenxUtilities.getIPv4Address() + "_master_"));
		// A second master started in this JVM on the same machine, while the first runs, must
		// refuse with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> BasicMaster.main(new String[0]));
	}

	@Test
	void itemsRunHighestPriorityFirstWhenTheOnlySlotFreesUp() throws Exception {
		// One worker thread gives the worker a single slot, so once "block" holds it the LOW and
		// HIGH items queue and their run order shows which one the master picks first.
		setting("common.ring.worker.threads", "1");
		startMaster();
		String worker = startWorker();
		submit("a1", "MEDIUM", TestJob.class, "j", "block", "");
		await("the blocking item to run", () -> TestJob.ran.contains("block"));
		submit("a2", "LOW", TestJob.class, "j", "low", "");
		submit("a3", "HIGH", TestJob.class, "j", "high", "");
		// The pause gives the master time to assign more if it would; only the blocking item may
		// be on the worker, with the other two still in the main backlog.
		Thread.sleep(1000);
		assertEquals(1, workerItems(worker).size());
		assertEquals(2, mainItems().size());
		TestJob.released = true;
		await("every item to run", () -> TestJob.ran.size() == 3);
		// "high" runs before "low" even though "low" was submitted first.
		assertEquals(List.of("block", "high", "low"), TestJob.ran);
		// The worker-backlogs node's data of "0" shows the slot was given back after the last run.
		await("no item left and the slot free", () -> mainItems().isEmpty() && workerItems(worker).isEmpty()
				&& data("/" + ring + "/worker-backlogs/" + worker).equals("0"));
	}

	@Test
	void itemsThatShareAnIdRunOneAfterTheOther() throws Exception {
		startMaster();
		String worker = startWorker();
		// Both items share the id d1. Both get assigned at once, but the worker starts the second
		// only after the first ends, so after a second only "block-1" has run.
		submit("d1", "HIGH", TestJob.class, "j", "block-1", "");
		submit("d1", "HIGH", TestJob.class, "j", "block-2", "");
		await("both items to be assigned", () -> workerItems(worker).size() == 2);
		await("the first item to run", () -> !TestJob.ran.isEmpty());
		Thread.sleep(1000);
		assertEquals(List.of("block-1"), TestJob.ran);
		TestJob.released = true;
		await("both items to run and go", () -> TestJob.ran.size() == 2 && workerItems(worker).isEmpty()
				&& data("/" + ring + "/worker-backlogs/" + worker).equals("0"));
	}

	@Test
	void itemWaitsWhileNoWorkerRunsAndIsDeletedWhenNoWorkerMatches() throws Exception {
		startMaster();
		// With no worker joined, the item is kept in the main backlog rather than dropped.
		submit("w1", "HIGH", TestJob.class, "j", "waits", "");
		Thread.sleep(2000);
		assertEquals(1, mainItems().size());
		startWorker();
		await("the waiting item to run", () -> TestJob.ran.contains("waits"));
		// The extra JSON requires user attribute team=red, which the started worker, given no user
		// attributes, lacks; the master deletes such an item instead of waiting.
		submit("r1", "HIGH", TestJob.class, "j", "red", ",\"AttributesInfo\":{\"user\":{\"team\":\"red\"}}");
		await("the unmatched item to be deleted", () -> mainItems().isEmpty());
		assertFalse(TestJob.ran.contains("red"));
	}

	/**
	 * A worker made of bare nodes, which runs nothing; closing its client takes it down.
	 */
	private ZooKeeper fakeWorker(String name) throws Exception {
		// A session of its own, so closing it removes the ephemeral worker node, as a worker going
		// down would.
		ZooKeeper session = new ZooKeeper(System.getProperty("common.zookeeper.servers"), 10000, event -> {});
		for (String p : List.of("HIGH", "MEDIUM", "LOW")) {
			create("/" + ring + "/worker-backlogs/" + name + "/" + p, null, CreateMode.PERSISTENT);
		}
		// create makes missing parents but throws if the target node itself exists, so /worker is
		// made only when absent.
		if (!exists("/" + ring + "/worker")) {
			create("/" + ring + "/worker", null, CreateMode.PERSISTENT);
		}
		// The data advertises no attributes and three slots, in the form the master reads from
		// worker nodes.
		session.create("/" + ring + "/worker/" + name, "{\"AttributesInfo\":{},\"slots\":{\"max\":3}}".getBytes(),
				org.apache.zookeeper.ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
		return session;
	}

	@Test
	void itemsOfAWorkerThatGoesDownGoBackToTheMainBacklog() throws Exception {
		startMaster();
		ZooKeeper worker = fakeWorker("fake");
		submit("d1", "HIGH", TestJob.class, "j", "d", "");
		await("the item to be assigned", () -> workerItems("fake").size() == 1 && mainItems().isEmpty());
		// Closing the session drops the ephemeral worker node. The master then moves the assigned
		// item back to the main backlog and deletes the worker's backlog nodes.
		worker.close();
		await("the item to come back", () -> mainItems().size() == 1);
		await("the worker's backlogs to go", () -> !exists("/" + ring + "/worker-backlogs/fake"));
	}

	/**
	 * The master's slot watch and its balancer each wait for the worker's slot lock, held here,
	 * while a slot frees up and an item comes in; the item must still be assigned.
	 */
	@Test
	void slotFreedWhileTheMasterBlocksASlotDoesNotHangTheMaster() throws Exception {
		ZooKeeper worker = fakeWorker("fake");
		String locks = "/" + ring + "/worker-backlogs/fake/locks";
		// One busy slot is recorded before the master starts, so resetting it to "0" later is seen
		// as a slot freeing up.
		zk.setData("/" + ring + "/worker-backlogs/fake", "1".getBytes(), -1);
		startMaster();
		// The master takes and leaves the lock while booting; waiting until no lock node remains
		// means the node made below is the only one, and it holds the lock.
		await("the master to leave the lock", () -> children(locks).isEmpty());
		String held = create(locks + "/lock-", null, CreateMode.EPHEMERAL_SEQUENTIAL);
		zk.setData("/" + ring + "/worker-backlogs/fake", "0".getBytes(), -1);
		// Each further child under locks is a waiter: the second is the slot watch and the third
		// is the balancer handling the new item.
		await("the slot watch to wait for the lock", () -> children(locks).size() == 2);
		submit("s1", "HIGH", TestJob.class, "j", "s", "");
		await("the balancer to wait for the lock", () -> children(locks).size() == 3);
		// Releasing the lock must let both waiters finish and the item be assigned; a hung master
		// shows up as a timeout.
		zk.delete(held, -1);
		await("the item to be assigned", () -> workerItems("fake").size() == 1);
		worker.close();
	}

	@Test
	void failingItemIsRetriedByTheWorkerThenByTheMasterThenDeleted() throws Exception {
		// Two attempts per assignment on the worker. retryInfo with maxTries 1 and tries 0 allows
		// one reassignment by the master, so 2 assignments × 2 runs = 4 runs.
		setting("common.ring.worker.backlog.execution.attempts", "2");
		startMaster();
		String worker = startWorker();
		submit("f1", "HIGH", TestJob.class, "j", "fail", ",\"retryInfo\":{\"maxTries\":1,\"tries\":0}");
		await("two runs on each of two assignments", () -> TestJob.ran.size() == 4);
		await("the item to be deleted", () -> mainItems().isEmpty() && workerItems(worker).isEmpty());
		// After the item is gone, the wait confirms no fifth run follows.
		Thread.sleep(1000);
		assertEquals(4, TestJob.ran.size());
	}

	@Test
	void itemAbandonedOnItsOnlyAttemptFreesTheOnlySlot() throws Exception {
		// One slot and one attempt: the good item can run only if abandoning the failing item gave
		// its slot back.
		setting("common.ring.worker.threads", "1");
		setting("common.ring.worker.backlog.execution.attempts", "1");
		startMaster();
		String worker = startWorker();
		submit("f1", "HIGH", TestJob.class, "j", "fail", "");
		await("the failing item to run", () -> TestJob.ran.contains("fail"));
		submit("a1", "HIGH", TestJob.class, "j", "good", "");
		await("the good item to run", () -> TestJob.ran.contains("good"));
		await("the worker's slot to be free", () -> mainItems().isEmpty() && workerItems(worker).isEmpty()
				&& data("/" + ring + "/worker-backlogs/" + worker).equals("0"));
	}

	@Test
	void pauseHoldsAssignmentsUntilResume() throws Exception {
		startMaster();
		startWorker();
		// This ring has only the one master, so the first child is its node name.
		String master = children("/" + ring + "/master").get(0);
		// Creating sys-pause is the command; the master answers with a sys-pause child under
		// sys-pause/<master>, after which it assigns nothing.
		create("/" + ring + "/sys-pause", null, CreateMode.PERSISTENT);
		await("the pause answer", () -> exists("/" + ring + "/sys-pause/" + master + "/sys-pause"));
		submit("p1", "HIGH", TestJob.class, "j", "paused", "");
		Thread.sleep(1500);
		assertEquals(List.of(), TestJob.ran);
		// Deleting the whole sys-pause tree, answer included, resumes the master, which answers
		// under sys-resume/<master>.
		org.apache.zookeeper.ZKUtil.deleteRecursive(zk, "/" + ring + "/sys-pause");
		await("the resume answer", () -> exists("/" + ring + "/sys-resume/" + master + "/sys-resume"));
		await("the item to run", () -> TestJob.ran.contains("paused"));
	}

	@Test
	void shutdownCommandEndsTheMaster() throws Exception {
		// The returned thread runs BasicMaster.main, so its ending means main returned.
		Thread master = startMaster();
		String node = children("/" + ring + "/master").get(0);
		create("/" + ring + "/sys-shutdown", null, CreateMode.PERSISTENT);
		master.join(60000);
		assertFalse(master.isAlive());
		// The master leaves a node named after itself under sys-shutdown and removes its own
		// master node.
		assertTrue(exists("/" + ring + "/sys-shutdown/" + node));
		assertEquals(List.of(), children("/" + ring + "/master"));
	}

	@Test
	void newMasterRecoversTheStateThatTheLastOneLeft() throws Exception {
		// Items of job type "Stale" are to be dropped when the master boots.
		setting("common.ring.cleanup.job.types.on.bootup", "Stale");
		// "gone" has backlog nodes but no worker node, as a worker that went down while no master
		// ran would leave.
		String gone = "/" + ring + "/worker-backlogs/gone/HIGH/";
		create(gone + "s1_0000000001", "{\"id\":\"s1\",\"priority\":\"HIGH\",\"jobType\":\"Stale\"}", CreateMode.PERSISTENT);
		create(gone + "k1_0000000002", item("k1", "HIGH", TestJob.class, "j", "k", ""), CreateMode.PERSISTENT);
		ZooKeeper live = fakeWorker("live");
		String abandoned = "/" + ring + "/worker-backlogs/live/LOW/a1_0000000003";
		create(abandoned, item("a1", "LOW", TestJob.class, "j", "a", ",\"retryInfo\":{\"maxTries\":1,\"tries\":0}"),
				CreateMode.PERSISTENT);
		// A backlog-abandon child marks the item as abandoned by "live". With tries 0 of maxTries
		// 1, the master retries it and writes tries 1.
		create(abandoned + "/backlog-abandon", null, CreateMode.PERSISTENT);
		startMaster();
		// More than one item on "live" means both kept items, k1 and a1, were placed there.
		await("the kept items to be reassigned", () -> mainItems().isEmpty() && !exists(abandoned) && workerItems("live").size() > 1);
		// s1 is absent, so the Stale item was deleted rather than reassigned.
		assertEquals(List.of("a1", "k1"), workerItems("live").stream().map(n -> n.split("_")[0]).sorted().toList());
		assertFalse(exists("/" + ring + "/worker-backlogs/gone"));
		// The only LOW item on "live" is the retried a1.
		String retried = children("/" + ring + "/worker-backlogs/live/LOW").get(0);
		assertTrue(data("/" + ring + "/worker-backlogs/live/LOW/" + retried).contains("\"tries\":1"));
		live.close();
	}
}
