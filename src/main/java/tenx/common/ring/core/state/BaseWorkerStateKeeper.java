/*
 * Worker counterpart of the master keeper: when the worker implements ISysCommandWatcher, its
 * shutdown and job-stop handlers are stored in the base callback table.
 */
package tenx.common.ring.core.state;

import tenx.common.ring.common.RingEvent;
import tenx.common.ring.core.ISysCommandWatcher;
import tenx.common.ring.core.worker.IWorker;
import tenx.common.utils.Snippets;

public abstract class BaseWorkerStateKeeper extends BaseStateKeeper implements IWorkerStateKeeper {

	protected ISysCommandWatcher _sysCommandWatcher;

	public BaseWorkerStateKeeper(String appName) throws Exception {
		super(appName);
	}

	public void registerCallbacks(IWorker worker) {
		Snippets.ThrowIfNull(worker, "worker cannot be null!");

		if (worker instanceof ISysCommandWatcher) {
			_sysCommandWatcher = (ISysCommandWatcher) worker;
			addCallBack(RingEvent.SYS_SHUTDOWN, _sysCommandWatcher::onShutdownCommand, false);
			addCallBack(RingEvent.SYS_JOB_STOP, _sysCommandWatcher::onStopJobCommand, true);
			// Job stop and job-instance stop both go to onStopJobCommand and are both re-watched,
			// while shutdown is not.
			addCallBack(RingEvent.SYS_JOB_INSTANCE_STOP, _sysCommandWatcher::onStopJobCommand, true);
		}

	}

}
