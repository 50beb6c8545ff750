/*
 * Provides the ring tests' environment. It starts one ZooKeeper server and one shared client for
 * the whole JVM run, gives each test a fresh ring id through system properties, and runs master
 * and worker main methods on named threads. At teardown it sends sys-shutdown and joins those
 * threads. Every setting reaches the programs as a system property, so a test must call setting
 * before startMaster or startWorker; keys set that way are cleared afterwards. The node helpers
 * all go through the shared client. TestJob and its subclasses are what submitted items run, and
 * they report through static collections that are reset before each test.
 */
package tenx.common.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import tenx.common.job.IJob;
import tenx.common.job.IResumableJob;
import tenx.common.job.IStoppableJob;
import tenx.common.ring.core.master.BasicMaster;
import tenx.common.ring.core.worker.BasicWorker;
import tenx.common.utils.TenxUtilities;

/**
 * Runs a ZooKeeper server inside the test JVM on a free localhost port, gives each test a ring of
 * its own, starts the master and the worker through their main methods, and shuts the ring down
 * after the test.
 */
public abstract class RingTestSupport {

	/**
	 * A non-null value means the server is already running, so later test classes reuse both the
	 * server and the client.
	 */
	protected static ZooKeeper zk;
	/**
	 * Static and never reset, so rings are named ring1, ring2 and so on across all classes, and
	 * nodes left by an earlier test never meet a later one.
	 */
	private static int rings = 0;
	protected String ring;
	private List<Thread> programs = new ArrayList<Thread>();
	/**
	 * Filled from program threads, hence synchronized; checked empty at teardown, so an exception
	 * thrown by a main method fails the test.
	 */
	private List<Exception> failures = Collections.synchronizedList(new ArrayList<Exception>());
	private List<String> settings = new ArrayList<String>();

	@BeforeAll
	static void startZooKeeper() throws Exception {
		// @BeforeAll runs for each subclass, and only the first call starts a server.
		if (zk != null) {
			return;
		}
		File dir = Files.createTempDirectory("zookeeper").toFile();
		// Port 0 picks any free local port; 100 is the cap on client connections.
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
		// The temp directory holds both snapshots and logs; the tick time is 2000 ms.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		String servers = "127.0.0.1:" + factory.getLocalPort();
		System.setProperty("common.zookeeper.servers", servers);
		// Set once for every ring, before any master starts.
		System.setProperty("common.ring.master.backlog.poll.time", "100");
		zk = new ZooKeeper(servers, 10000, event -> {});
		// The constructor returns before the session connects, so the helpers wait for it.
		await("the test client to connect", () -> zk.getState().isConnected());
	}

	@BeforeEach
	void newRing() {
		// The programs read common.ring.id at start, so each test's master and worker work under
		// /ringN.
		ring = "ring" + (++rings);
		System.setProperty("common.ring.id", ring);
		TestJob.ran.clear();
		TestJob.stopped.clear();
		TestJob.paused.clear();
		// Reset to false so that blocking items hold until the test releases them.
		TestJob.released = false;
	}

	@AfterEach
	void shutdownRing() throws Exception {
		// Released first, because a worker stays up on shutdown while a plain blocking job runs,
		// and the join below would then time out.
		TestJob.released = true;
		// Some tests send sys-shutdown themselves; creating it again would throw
		// NodeExistsException.
		if (!exists("/" + ring + "/sys-shutdown")) {
			create("/" + ring + "/sys-shutdown", null, CreateMode.PERSISTENT);
		}
		for (Thread t : programs) {
			t.join(60000);
			assertFalse(t.isAlive(), t.getName() + " did not shut down");
		}
		for (String key : settings) {
			System.clearProperty(key);
		}
		// Checked last, once every program thread has ended and can add no more.
		assertEquals(List.of(), failures);
	}

	protected void setting(String key, String value) {
		System.setProperty(key, value);
		settings.add(key);
	}

	/**
	 * Runs the program on a named thread and keeps any exception for the teardown check instead of
	 * losing it on that thread.
	 */
	private Thread start(String name, Callable<Void> program) {
		Thread t = new Thread(() -> {
			try {
				program.call();
			} catch (Exception e) {
				failures.add(e);
			}
		}, name);
		t.start();
		programs.add(t);
		return t;
	}

	protected Thread startMaster() throws Exception {
		Thread t = start("master", () -> {
			BasicMaster.main(new String[0]);
			return null;
		});
		// Tests act only once sys-bootup-done exists, which marks the end of the master's boot.
		await("the master to boot", () -> exists("/" + ring + "/sys-bootup-done"));
		return t;
	}

	/**
	 * Returns the worker's instance id once it has joined.
	 */
	protected String startWorker() throws Exception {
		// The listing is taken before the start, so the one added name is this worker's instance
		// id.
		List<String> others = children("/" + ring + "/worker");
		start("worker", () -> {
			BasicWorker.main(new String[0]);
			return null;
		});
		await("the worker to join", () -> children("/" + ring + "/worker").size() == others.size() + 1);
		return TenxUtilities.minusOfLists(children("/" + ring + "/worker"), others).get(0);
	}

	protected static void await(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 60 seconds; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Creates the node, making its missing parents; returns its path.
	 */
	protected static String create(String path, String data, CreateMode mode) throws Exception {
		// Walks each '/' after the leading one: for "/r/a/b" it makes "/r", then "/r/a", ignoring
		// ones that exist. The final node may still throw NodeExistsException, and for sequential
		// modes the returned path carries the sequence suffix.
		for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
			try {
				zk.create(path.substring(0, i), null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			} catch (KeeperException.NodeExistsException e) {
			}
		}
		return zk.create(path, data == null ? null : data.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
	}

	protected static boolean exists(String path) throws Exception {
		return zk.exists(path, false) != null;
	}

	/**
	 * A missing node gives an empty list, so awaits can poll nodes that do not exist yet.
	 */
	protected static List<String> children(String path) throws Exception {
		try {
			return zk.getChildren(path, false);
		} catch (KeeperException.NoNodeException e) {
			return new ArrayList<String>();
		}
	}

	protected static String data(String path) throws Exception {
		return new String(zk.getData(path, false, null));
	}

	/**
	 * Builds the item JSON by plain concatenation with no escaping. groupId is always "g", and
	 * more is inserted raw before the closing brace, so it must be empty or begin with a comma.
	 */
	protected static String item(String id, String priority, Class<?> job, String jobId, String data, String more) {
		return "{\"id\":\"" + id + "\",\"priority\":\"" + priority + "\",\"jobType\":\"" + job.getName() + "\",\"jobId\":\""
				+ jobId + "\",\"groupId\":\"g\",\"jobdata\":\"" + data + "\"" + more + "}";
	}

	/**
	 * Submits a backlog item as users do: a sequential node named after its id.
	 */
	protected String submit(String id, String priority, Class<?> job, String jobId, String data, String more) throws Exception {
		// The sequential suffix after "id_" gives names like "a1_0000000001"; tests split on "_"
		// to get the id back.
		return create("/" + ring + "/backlogs/" + priority + "/" + id + "_", item(id, priority, job, jobId, data, more),
				CreateMode.PERSISTENT_SEQUENTIAL);
	}

	/**
	 * The item nodes under a backlogs node, of every priority.
	 */
	protected static List<String> items(String backlogs) throws Exception {
		List<String> items = new ArrayList<String>();
		// Lists HIGH, then MEDIUM, then LOW; a missing priority node adds nothing.
		for (String p : List.of("HIGH", "MEDIUM", "LOW")) {
			items.addAll(children(backlogs + "/" + p));
		}
		return items;
	}

	protected List<String> mainItems() throws Exception {
		return items("/" + ring + "/backlogs");
	}

	protected List<String> workerItems(String worker) throws Exception {
		return items("/" + ring + "/worker-backlogs/" + worker);
	}

	/**
	 * Records each run by its data. Data "fail" throws; data starting "block" runs until the test
	 * releases it, or a stop or pause ends it.
	 */
	public static class TestJob implements IJob {
		/**
		 * Static because the worker builds job instances itself, and the test reads results here;
		 * each run appends its data.
		 */
		static List<String> ran = Collections.synchronizedList(new ArrayList<String>());
		static Set<String> stopped = ConcurrentHashMap.newKeySet();
		static Set<String> paused = ConcurrentHashMap.newKeySet();
		/**
		 * Volatile because the test thread sets it while job threads poll it every 20 ms.
		 */
		static volatile boolean released = false;
		protected final String _id;
		protected final String _groupId;
		protected final String _data;
		protected volatile boolean _ended = false;
		private volatile boolean _done = false;

		public TestJob(String id, String groupId, String data) {
			_id = id;
			_groupId = groupId;
			_data = data;
		}

		@Override
		public String getId() {
			return _id;
		}

		@Override
		public String getGroupId() {
			return _groupId;
		}

		@Override
		public void execute() throws Exception {
			ran.add(_data);
			if (_data.equals("fail")) {
				throw new IllegalStateException("fails on purpose");
			}
			while (_data.startsWith("block") && !released && !_ended) {
				Thread.sleep(20);
			}
			// end() waits on this flag, which is set only when execute returns normally.
			_done = true;
		}

		/**
		 * Ends the run and returns once execute has returned, as a stop or a pause may.
		 */
		protected void end() {
			// Setting _ended makes the loop in execute exit; end() then parks in 20 ms steps until
			// execute has returned.
			_ended = true;
			while (!_done) {
				LockSupport.parkNanos(20000000);
			}
		}
	}

	public static class StoppableJob extends TestJob implements IStoppableJob {
		public StoppableJob(String id, String groupId, String data) {
			super(id, groupId, data);
		}

		@Override
		public void stop() {
			stopped.add(_data);
			end();
		}
	}

	public static class ResumableJob extends TestJob implements IResumableJob {
		public ResumableJob(String id, String groupId, String data) {
			super(id, groupId, data);
		}

		@Override
		public void pause() {
			paused.add(_data);
			end();
		}
	}
}
