/*
 * String constants naming the ring's settings. The values are the keys that are looked up, not the
 * settings themselves.
 */
package tenx.common.ring.common;

/**
 * Names of the ring's settings in ring.properties.
 */
public class RingProperty {

	/**
	 * The private constructor keeps the class from being instantiated, because it only holds
	 * constants.
	 */
	private RingProperty() {}

	/**
	 * Each value is used verbatim as a property key, so renaming a value changes which setting is
	 * read. An old key left in the settings file would then be ignored without any error.
	 */
	public static final String COMMON_RING_ID = "common.ring.id";
	public static final String COMMON_RING_CLEANUP_JOB_TYPES_ON_BOOTUP = "common.ring.cleanup.job.types.on.bootup";
	public static final String COMMON_RING_MASTER_BACKLOG_BUFFER_SIZE = "common.ring.master.backlog.buffer.size";
	public static final String COMMON_RING_MASTER_BACKLOG_ASSIGN_ATTEMPTS = "common.ring.master.backlog.assign.attempts";
	public static final String COMMON_RING_MASTER_BACKLOG_POLL_TIME = "common.ring.master.backlog.poll.time";
	public static final String COMMON_RING_WORKER_BACKLOG_BUFFER_SIZE = "common.ring.worker.backlog.buffer.size";
	public static final String COMMON_RING_WORKER_BACKLOG_EXECUTION_ATTEMPTS = "common.ring.worker.backlog.execution.attempts";
	public static final String COMMON_RING_WORKER_THREADS = "common.ring.worker.threads";
	public static final String COMMON_RING_WORKER_USER_ATTRIBUTES = "common.ring.worker.user.attributes";
	public static final String COMMON_RING_WORKER_SYSTEM_ATTRIBUTES = "common.ring.worker.system.attributes";
}
