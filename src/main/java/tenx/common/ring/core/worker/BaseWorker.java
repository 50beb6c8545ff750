/*
 * Base for ring workers, built in this order: the constructor checks the app name, reads the ring
 * id, generates an IP_worker_UUID instance id, reads the worker thread count and rejects zero or
 * negative values. It then sizes a fixed thread pool and a slot state from that count.
 */
package tenx.common.ring.core.worker;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tenx.common.ring.common.RingProperty;
import tenx.common.ring.common.WorkerSlotState;
import tenx.common.ring.core.IBacklogWatcher;
import tenx.common.ring.core.ISysCommandWatcher;
import tenx.common.ring.core.backlogreader.IBacklogReader;
import tenx.common.ring.core.state.IWorkerStateKeeper;
import tenx.common.utils.Snippets;
import tenx.common.utils.TenxUtilities;
import tenx.common.utils.config.AppConfig;

public abstract class BaseWorker implements IWorker,ISysCommandWatcher,IBacklogWatcher {

	protected static final String WORKER="worker";
	
	/**
	 * Volatile so that a shutdown flag written on one thread is seen by the pool threads.
	 */
	protected volatile boolean _inShutdownState=false;
	
	protected IWorkerStateKeeper _stateKeeper;
	protected IBacklogReader _backlogReader;
	
	protected ExecutorService _workerThreadPool;
	
	protected String _workerData=null;
	
	protected WorkerSlotState _workerSlotState;
	protected int _wrokerThreadCount;
	
	protected String _ringId;
	protected String _instanceId;
	
	protected final String _appName;
	
	
	public BaseWorker(String appName) throws Exception{
		
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		
		_appName=appName;
		
		_ringId=AppConfig.getString(RingProperty.COMMON_RING_ID);
		
		// ==========================================================
		
		_instanceId=generateInstaceId();
		_wrokerThreadCount=AppConfig.getInt(RingProperty.COMMON_RING_WORKER_THREADS);
		
		// Checked before the pool is built, since a fixed pool cannot be created with zero or
		// fewer threads.
		if(_wrokerThreadCount <= 0) throw new IllegalArgumentException("Number of worker threads should be greater than zero (0) !");
			
		_workerThreadPool=Executors.newFixedThreadPool(_wrokerThreadCount);
	
		// Built last because it takes both the instance id and the thread count.
		_workerSlotState=new WorkerSlotState(_instanceId, _wrokerThreadCount, 0);
		
	}


	private String generateInstaceId() throws Exception {
		
		String ipAddress=TenxUtilities.getIPv4Address();
		
		return new StringBuilder()
				.append(ipAddress)
				.append("_")
				.append(WORKER)
				.append("_")
				.append(UUID.randomUUID().toString()).toString();

	}
	
	
	
	
}
