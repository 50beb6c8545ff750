/*
 * Operations a master uses to inspect workers and their slot use: list workers, read a worker's
 * data and busy-slot count, reserve a slot, and register a watcher for slot changes.
 */
package tenx.common.ring.core.state;

import java.util.List;

import tenx.common.ring.core.IWorkerSlotWatcher;

public interface IConnectWorker {
	public void registerWorkerSlotChangeCallbacks(IWorkerSlotWatcher workerSlotWatcher);
	public List<String> getWorkers() throws Exception;
	public String getWorkerData(String workerName) throws Exception;
	public int getWorkerBusySlots(String workerName) throws Exception;
	public int blockSlot(String workerName) throws Exception;
}
