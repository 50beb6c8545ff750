package tenx.common.ring.core.loadbalance;

import tenx.common.json.AttributesJson;
import tenx.common.ring.core.state.IConnectWorker;

public interface ILoadBalancer {

	/**
	 * From the list of available workers, returns the first
	 * worker which satisfies the job attribute
	 * @param jobInfo
	 * @return Id of the worker
	 */
	String getSuitableWorker(AttributesJson jobInfo) throws Exception;

	/**
	 * In SimpleLoadBalancer a true result also reserves one slot on that worker.
	 */
	boolean hasFreeSlot(String worker) throws Exception;

	void setWorkerConnector(IConnectWorker connector);

	int getWorkerCount();
	
	void addWorker(String workerId) throws Exception;
	
	void removeWorker(String workerId);
	
}
