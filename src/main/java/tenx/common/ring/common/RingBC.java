/*
 * Records ring events as info lines through one Tracer. Each method takes the names of the
 * backlog, master or worker involved and writes a single line led by its own method name. No
 * method returns a value or changes state, so the calls may come in any order and from any caller
 * holding an instance.
 */
package tenx.common.ring.common;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

/**
 * The ring's book of events: each call records what happened, and to which backlog, master or
 * worker, as one info line.
 */
public class RingBC {

	/**
	 * Set once in the constructor; every event method writes through it.
	 */
	private Tracer _t;

	/**
	 * Both arguments are checked before the tracer is built, so an empty name throws
	 * IllegalArgumentException and leaves no half-made object. Tracer joins its arguments with
	 * '.', so appName "app" and className "Master" log under "app.RingBC.Master".
	 */
	public RingBC(String className, String appName) {
		Snippets.ThrowIfNullOrEmptyString(className, "className cannot be null or empty !");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_t = new Tracer(appName, "RingBC." + className);
	}

	public void masterJoined(String master) {
		_t.info("masterJoined", "Master : " + master + " joined the ring");
	}

	public void masterPaused(String master) {
		_t.info("masterPaused", "Master : " + master + " paused");
	}

	public void masterResumed(String master) {
		_t.info("masterResumed", "Master : " + master + " resumed");
	}

	/**
	 * The cause is joined to the text by string concatenation, so a null cause prints as "null"
	 * instead of failing.
	 */
	public void masterDown(String master, Throwable cause) {
		_t.info("masterDown", "Master : " + master + " down, cause : " + cause);
	}

	public void workerJoined(String worker, int slots) {
		_t.info("workerJoined", "Worker : " + worker + " joined the ring with " + slots + " slots");
	}

	public void workerDown(String worker, Throwable cause) {
		_t.info("workerDown", "Worker : " + worker + " down, cause : " + cause);
	}

	public void backlogAssigned(String backlog, String worker) {
		_t.info("backlogAssigned", "Backlog : " + backlog + " assigned to the worker : " + worker);
	}

	public void backlogAcquired(String backlog, String worker) {
		_t.info("backlogAcquired", "Backlog : " + backlog + " acquired by the worker : " + worker);
	}

	/**
	 * The thread arrives as a long and is printed as a plain number.
	 */
	public void backlogRunning(String backlog, String worker, long thread) {
		_t.info("backlogRunning", "Backlog : " + backlog + " running on the worker : " + worker + " thread : " + thread);
	}

	public void backlogCompleted(String backlog, String worker) {
		_t.info("backlogCompleted", "Backlog : " + backlog + " completed on the worker : " + worker);
	}

	/**
	 * Unlike masterDown and workerDown, the cause here is any Object; its toString goes into the
	 * line.
	 */
	public void backlogFailed(String backlog, String worker, Object cause) {
		_t.info("backlogFailed", "Backlog : " + backlog + " failed on the worker : " + worker + " cause : " + cause);
	}

	public void backlogCanNotRun(String backlog, String master) {
		_t.info("backlogCanNotRun", "Backlog : " + backlog + " can not run, deleted by the master : " + master);
	}

	public void backlogRemoved(String backlog, String master) {
		_t.info("backlogRemoved", "Stale backlog : " + backlog + " removed by the master : " + master);
	}

	public void reassign(String backlog, String master) {
		_t.info("reassign", "Backlog : " + backlog + " delayed for reassignment by the master : " + master);
	}

	public void recoverBacklog(String backlog, String data) {
		_t.info("recoverBacklog", "Backlog : " + backlog + " back in the main backlog : " + data);
	}
}
