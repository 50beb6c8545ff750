/*
 * Maps a master's handler methods into the base class's event-to-callback table, choosing events
 * by which watcher interfaces the master implements: backlog, ring membership and system commands.
 * Each mapping also records whether the watch on that event should be set again after it fires.
 * registerCallbacks must run before events are dispatched, because executeCallback throws for any
 * event that has no entry.
 */
package tenx.common.ring.core.state;

import java.util.List;

import tenx.common.ring.common.RingEvent;
import tenx.common.ring.core.IBacklogWatcher;
import tenx.common.ring.core.IRingWatcher;
import tenx.common.ring.core.ISysCommandWatcher;
import tenx.common.ring.core.IWorkerSlotWatcher;
import tenx.common.ring.core.master.IMaster;
import tenx.common.utils.Snippets;

public abstract class BaseMasterStateKeeper extends BaseStateKeeper implements IMasterStateKeeper {
	protected String _master;
	protected List<String> _slaves;
	protected IRingWatcher _ringWathcer;
	protected IBacklogWatcher _jobInstanceWatcher;
	protected ISysCommandWatcher _sysCommandWatcher;
	protected IWorkerSlotWatcher _workerSlotWatcher;
	/**
	 * Records for subclasses that previous master state has been loaded; it starts false.
	 */
	protected boolean _previousStateLoaded = false;

	public BaseMasterStateKeeper(String appName) throws Exception {
		super(appName);
	}

	public void registerCallbacks(IMaster master) {
		Snippets.ThrowIfNull(master, "master cannot be null !");

		if (master instanceof IBacklogWatcher) {
			_jobInstanceWatcher = (IBacklogWatcher) master;
			// Backlog abandon is stored with resetWatch false, so rewatch reports false for it.
			// The ring membership events below are stored with true.
			addCallBack(RingEvent.BACKLOG_ABANDON, _jobInstanceWatcher::onError, false);
		}
		if (master instanceof IRingWatcher) {
			_ringWathcer = (IRingWatcher) master;
			addCallBack(RingEvent.RING_LEADER_DOWN, _ringWathcer::onMasterDown, true);
			addCallBack(RingEvent.RING_LEADER_SELECTED, _ringWathcer::onMasterSelected, true);
			addCallBack(RingEvent.RING_WORKER_DOWN, _ringWathcer::onWorkerDown, true);
			addCallBack(RingEvent.RING_WORKER_UP, _ringWathcer::onWorkerUp, true);
		}

		if (master instanceof ISysCommandWatcher) {
			_sysCommandWatcher = (ISysCommandWatcher) master;
			// Shutdown is the only system command stored without re-watch; pause, resume and
			// bootup-done keep theirs.
			addCallBack(RingEvent.SYS_SHUTDOWN, _sysCommandWatcher::onShutdownCommand, false);
			addCallBack(RingEvent.SYS_PAUSE, _sysCommandWatcher::onPauseCommand, true);
			addCallBack(RingEvent.SYS_RESUME, _sysCommandWatcher::onResumeCommand, true);
			addCallBack(RingEvent.SYS_BOOTUP_DONE, _sysCommandWatcher::onBootupComplete, true);
		}

	}

}
