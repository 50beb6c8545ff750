package tenx.common.ring.core.loadbalance;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import tenx.common.json.AttributesJson;
import tenx.common.ring.core.IContext;
import tenx.common.ring.core.IWorkerSlotWatcher;
import tenx.common.ring.core.state.IConnectWorker;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

/**
 * Picks workers round-robin from a queue and listens for freed slots so its busy counts stay
 * current.
 */
public class SimpleLoadBalancer extends BaseLoadBalancer
		implements IWorkerSlotWatcher {

    private static final String className = "SimpleLoadBalancer";
    /**
     * Guards slot counts in hasFreeSlot and onSlotFreedup, which also lock on this instance, as
     * every method that reads or changes the queue and the map does.
     */
    private Object _lock = new Object();
    /**
     * Queue of worker object ids
     */
    private Queue<String> _workers;

    /**
     * Map of worker Ids with capabilities
     */
    private Map<String, WorkerInfo> _workerInfo;

    /**
     * _appName is already set here, because field initializers run after the super constructor.
     */
    private Tracer _t = new Tracer(this._appName, className);

    IConnectWorker _workerConnector;
    
    public SimpleLoadBalancer(String appName) throws Exception {
    	super(appName);
        _workers = new LinkedList<String>();
        _workerInfo = new HashMap<String, SimpleLoadBalancer.WorkerInfo>();
    }

    @Override
    public void setWorkerConnector(IConnectWorker connector) {
        Snippets.ThrowIfNull(connector, "connector cannot be null or empty !!");
        this._workerConnector = connector;
        // Registers this balancer so freed slots come back through onSlotFreedup.
        this._workerConnector.registerWorkerSlotChangeCallbacks(this);
    }

    @Override
    public synchronized String getSuitableWorker(AttributesJson jobAttr) throws Exception {

        final String my_name = "getSuitableWorker";

        try {
            Snippets.ThrowIfNull(jobAttr, "jobAttr cannot be null !");
            // Each worker is examined at most once per call, starting from the head of the queue.
            int tries = _workers.size();
            String nextWorker = null;
            WorkerInfo w = null;

            while(tries > 0 && Snippets.IsStringNullOrEmpty(nextWorker)) {
                // Every polled worker is put back at the tail, matched or not: with queue A,B,C
                // and only B matching, the queue becomes C,A,B.
                String worker = _workers.poll();
                w = _workerInfo.get(worker);
                AttributesJson wrokerSpecification = w._attributes;

                if(jobAttr.canSatisfy(wrokerSpecification)) {
                    nextWorker = worker; 
                }
                _workers.add(worker);
                tries--;
            }

            // null when no worker satisfies the job or there are no workers.
            return nextWorker;

        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        }
    }

    @Override
    public synchronized boolean hasFreeSlot(String worker) throws Exception {

        final String my_name = "hasFreeSlot";

        try {
			Snippets.ThrowIfNullOrEmptyString(worker, "worker cannot be null or empty !!");
			
        	synchronized(_lock) {
        		WorkerInfo w = _workerInfo.get(worker);

        		// If the worker has free slots; a worker removed since it was picked has none
        		if (w != null && w._freeSlots > 0) {
        			//Block the slot through the worker connector, so that we cannot give task to this worker
        			//until a slot is freed up.
        			

        			int s = w._busySlots;
        			s++;

        			_t.debug(my_name, "Blocking a slot in worker : " + worker);

        			// increment the busy slot count through the connector;
        			// returns the number of busy slots after incrementing
        			_t.debug(my_name, "Incrementing the busy slots...");
        			// The returned count is only logged. The local count is raised once the
        			// connector call succeeds, so a failed call leaves it as it was.
        			int busySlots = this._workerConnector.blockSlot(worker);
        			w.setBusySlots(s);
        			_t.debug(my_name, " BUSY SLOTS  : " + busySlots);
        			return true;
        		}
        	}

			return false;

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	@Override
	public int getWorkerCount() {
		return _workers.size();
	}

	@Override
	public synchronized void addWorker(String worker) throws Exception {
		final String my_name = "addWorker";

		try {
			Snippets.ThrowIfNullOrEmptyString(worker, "worker cannot be null or empty !");
			// Worker data must be JSON with a "slots" object holding a numeric "max" and an
			// "AttributesInfo" object, or this throws before anything is stored.
			String data = this._workerConnector.getWorkerData(worker);

			ObjectMapper mapper = new ObjectMapper();
			JsonNode root = mapper.readTree(data);
			JsonNode jobAttrNode = root.path("AttributesInfo");
			JsonNode slotNode = root.path("slots");
			Snippets.ThrowIfMissingNode(slotNode, "slots");

			JsonNode maxSlotMode = slotNode.path("max");
			Snippets.ThrowIfNotNumericValueNode(maxSlotMode, "max is not found or  numerical value !!");
			int maxSlots = maxSlotMode.asInt();

			if (jobAttrNode.isMissingNode()) {
				throw new IllegalStateException("System requirement info is missing for the worker : " + worker);
			}

			AttributesJson att = new AttributesJson(jobAttrNode.toString(), this._appName);
			// Each time a worker is added, we get how many busy slots are in
			// workers and update the number
			int busySlots = this._workerConnector.getWorkerBusySlots(worker);

			// Free slots start as max minus busy; 4 max with 1 busy gives 3 free.
			WorkerInfo w = new WorkerInfo(worker, busySlots, maxSlots, att);

			// Add worker info in the map
			_workerInfo.put(worker, w);

			// Add worker to the queue, once: a worker added again only has its info replaced
			if (!_workers.contains(worker)) {
				_workers.add(worker);
			}

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}

	}

	@Override
	public synchronized void removeWorker(String worker) {
		final String my_name = "removeWorker";
		try {
			Snippets.ThrowIfNullOrEmptyString(worker, "worker cannot be null or empty !");

			// Drops the first queue entry for this id together with its info.
			_workers.remove(worker);
			_workerInfo.remove(worker);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;

		}
	}
	
	@Override
	public synchronized void onSlotFreedup(IContext contenxt) {
		final String my_name = "onSlotFreedup";
		try {
			synchronized(_lock) {
				String worker = contenxt.getWorker();
				// Only known workers are updated; a worker removed in the meantime is ignored.
				if (_workerInfo.containsKey(worker)) {
					WorkerInfo w = _workerInfo.get(worker);

					int busySlots = w._busySlots;
					busySlots--;
					_t.debug(my_name, "Decrementing the busy slots...");

					_t.debug(my_name, " BUSY SLOTS  : " + busySlots);
					_t.debug(my_name, "");
					w.setBusySlots(busySlots);
				}
			}

		} catch (Exception e) {
			_t.error(my_name, e);

		}
	}

	/**
	 * Slot counts for one worker; _freeSlots is always max minus busy.
	 */
	private class WorkerInfo {
		String _id;
		AttributesJson _attributes;

		int _freeSlots;
		int _busySlots;
		int _maxSlots;

		private WorkerInfo(String workerId, int busySlot, int maxSlot, AttributesJson attributes) {
			_id = workerId;
			_busySlots = busySlot;
			_maxSlots = maxSlot;
			_freeSlots = _maxSlots - _busySlots;
			_attributes = attributes;
		}

		/**
		 * Recomputes _freeSlots so both counts stay in step.
		 */
		void setBusySlots(int slots) {
			_busySlots = slots;
			_freeSlots = _maxSlots - _busySlots;
		}
	}
}
