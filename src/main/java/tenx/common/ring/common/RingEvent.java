package tenx.common.ring.common;

public enum RingEvent {
	RING_LEADER_SELECTED,
	RING_LEADER_DOWN,
	RING_WORKER_UP,
	RING_WORKER_DOWN,
	WORKER_SLOT_FREED_UP,
	BACKLOG_ABANDON,
	SYS_SHUTDOWN,
	SYS_PAUSE,
	SYS_RESUME,
	SYS_BOOTUP_DONE,
	SYS_JOB_STOP,
	SYS_JOB_INSTANCE_STOP,
	SYS_JOB_FOUND,
	SYS_JOB_NOT_FOUND,
	SYS_JOB_CAN_NOT_STOP,
	SYS_JOB_STOP_DONE;

	/**
	 * The event's node name: lower case, '-' for '_', so that "sys-job-stop" can lead a stop command
	 * node whose parts are separated by '_'.
	 */
	@Override
	public String toString() {
		return name().toLowerCase().replace('_', '-');
	}
}
