/*
 * Checks the worker program on a real ring. It covers joining with attributes and slots taken from
 * system properties, answering stop commands, and shutdown handling of stoppable, resumable and
 * plain jobs. A command is sent by creating /ring/<command>, and the worker answers with children
 * under /ring/<command>/<worker>, which answers() collects. Running items use "block" data, so
 * they hold a slot until stopped, paused or released.
 */
package tenx.common.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.apache.zookeeper.CreateMode;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import tenx.common.ring.core.worker.BasicWorker;
import tenx.common.utils.TenxUtilities;

/**
 * The worker's jobs, W1 and W4 to W6, on a real ring; the master's tests run W2 and W3.
 */
public class WorkerJobsTest extends RingTestSupport {

	@Test
	void workerJoinsWithItsAttributesAndSlotsAndIsTheOnlyOneOnThisMachine() throws Exception {
		// Three threads become three max slots in the worker's node data.
		setting("common.ring.worker.threads", "3");
		setting("common.ring.worker.user.attributes", "team:red");
		// Attributes are given as comma-separated key:value pairs; these land under
		// AttributesInfo.system.
		setting("common.ring.worker.system.attributes", "os:linux,disk:ssd");
		// The worker of another machine, whose address starts with this one's.
		create("/" + ring + "/worker/" + TenxUtilities.getIPv4Address() + "2_worker_other", null, CreateMode.PERSISTENT);
		String worker = startWorker();
		JsonNode data = new ObjectMapper().readTree(data("/" + ring + "/worker/" + worker));
		assertEquals("red", data.path("AttributesInfo").path("user").path("team").asText());
		assertEquals("ssd", data.path("AttributesInfo").path("system").path("disk").asText());
		assertEquals(3, data.path("slots").path("max").asInt());
		// The worker makes one backlog node per priority.
		assertEquals(Set.of("HIGH", "MEDIUM", "LOW"), Set.copyOf(children("/" + ring + "/worker-backlogs/" + worker)));
		// A second worker in this JVM on the same machine must refuse with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> BasicWorker.main(new String[0]));
	}

	/**
	 * The worker's answers to the stop command node, once they have all come.
	 */
	private List<String> answers(String command, String worker, int count) throws Exception {
		String path = "/" + ring + "/" + command + "/" + worker;
		create("/" + ring + "/" + command, null, CreateMode.PERSISTENT);
		// Waits for exactly count answers and returns them.
		await(count + " answers to " + command, () -> children(path).size() == count);
		return children(path);
	}

	@Test
	void stopJobCommandStopsEveryStoppableInstanceOfTheJob() throws Exception {
		setting("common.ring.worker.threads", "2");
		startMaster();
		String worker = startWorker();
		// The item's job id "loop" and group "g" form the command name sys-job-stop_loop_g.
		submit("s1", "HIGH", StoppableJob.class, "loop", "block-s", "");
		submit("n1", "HIGH", TestJob.class, "plain", "block-n", "");
		await("both items to run", () -> TestJob.ran.size() == 2);
		// A stoppable job answers found and stop-done, a plain job answers found and can-not-stop,
		// and an unknown job answers not-found.
		assertEquals(Set.of("sys-job-found", "sys-job-stop-done"), Set.copyOf(answers("sys-job-stop_loop_g", worker, 2)));
		assertEquals(Set.of("block-s"), TestJob.stopped);
		assertEquals(Set.of("sys-job-found", "sys-job-can-not-stop"), Set.copyOf(answers("sys-job-stop_plain_g", worker, 2)));
		assertEquals(List.of("sys-job-not-found"), answers("sys-job-stop_none_g", worker, 1));
		// The stopped item's node leaves the worker backlog, while the plain item's node stays.
		assertEquals(1, workerItems(worker).size());
	}

	@Test
	void stopJobInstanceCommandStopsThatItem() throws Exception {
		startMaster();
		String worker = startWorker();
		submit("i1", "HIGH", StoppableJob.class, "loop", "block-1", "");
		submit("i2", "HIGH", StoppableJob.class, "loop", "block-2", "");
		await("both items to run", () -> TestJob.ran.size() == 2);
		// A command naming an item id stops only that instance, here i2, and i1 keeps running.
		assertEquals(List.of("sys-job-stop-done"), answers("sys-job-stop_i2", worker, 1));
		assertEquals(Set.of("block-2"), TestJob.stopped);
		assertTrue(workerItems(worker).get(0).startsWith("i1_"));
		assertEquals(List.of("sys-job-not-found"), answers("sys-job-stop_i9", worker, 1));
	}

	@Test
	void shutdownStopsStoppableJobsPausesResumableOnesAndEndsTheWorker() throws Exception {
		// Three threads, so all three blocking items run at once.
		setting("common.ring.worker.threads", "3");
		startMaster();
		String worker = startWorker();
		submit("x1", "HIGH", StoppableJob.class, "a", "block-s", "");
		submit("x2", "HIGH", ResumableJob.class, "b", "block-r", "");
		submit("x3", "HIGH", TestJob.class, "c", "block-n", "");
		await("the items to run", () -> TestJob.ran.size() == 3);
		create("/" + ring + "/sys-shutdown", null, CreateMode.PERSISTENT);
		// Shutdown stops the stoppable job and pauses the resumable one; the plain one keeps
		// running, so the worker node stays until it is released.
		await("the stop and the pause", () -> TestJob.stopped.size() == 1 && TestJob.paused.size() == 1);
		Thread.sleep(1000);
		assertTrue(exists("/" + ring + "/worker/" + worker));
		TestJob.released = true;
		await("the worker to leave", () -> !exists("/" + ring + "/worker/" + worker));
		assertTrue(exists("/" + ring + "/sys-shutdown/" + worker));
		// The stopped item's node is removed, while the paused item's node stays on the worker's
		// backlog.
		assertFalse(workerItems(worker).stream().anyMatch(item -> item.startsWith("x1_")));
		assertTrue(workerItems(worker).stream().anyMatch(item -> item.startsWith("x2_")));
	}
}
