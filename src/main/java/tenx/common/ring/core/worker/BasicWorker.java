/*
 * Runs one ring worker: it sets up logging and attributes from configuration, joins the ring
 * through the state keeper, then polls the backlog reader in a loop. Each item it takes is wrapped
 * in a JobExecutor, filed in _jobExes under its job and group, and handed to the thread pool. The
 * executors call back into onComplete, onStop, onPause or onError, which release the slot, remove,
 * delay, return or abandon the item, and count retries in _triesInfo. Failures in those callbacks
 * are stored in _e and rethrown by the loop. A shutdown command ends the loop, which stops or
 * pauses jobs and waits for the pool before leaving the ring.
 */
package tenx.common.ring.core.worker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

import tenx.common.json.AttributesJson;
import tenx.common.ring.common.IBacklogItem;
import tenx.common.ring.common.RingBC;
import tenx.common.ring.common.RingEvent;
import tenx.common.ring.common.RingProperty;
import tenx.common.ring.core.IContext;
import tenx.common.ring.core.backlogreader.BacklogReaderFactory;
import tenx.common.ring.core.backlogreader.IBacklogReader;
import tenx.common.ring.core.state.IWorkerStateKeeper;
import tenx.common.ring.core.state.StateKeeperFactory;
import tenx.common.ring.core.state.zk.RingContext;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;

public class BasicWorker extends BaseWorker {
	
	private static final String className="BasicWorker";
	
	/**
	 * Holds the first exception recorded by a callback; the callbacks run on job threads, and
	 * volatile lets the polling loop in start see the value.
	 */
	private volatile Exception _e=null;
	private Tracer _t;
	private RingBC _bc;
	
	/**
	 * Failure count per backlog id, read and written only inside the synchronized callbacks, since
	 * a HashMap is not thread safe.
	 */
	private HashMap<String,Integer> _triesInfo=new HashMap<String,Integer>();
	/**
	 * Replaced in initialize by the configured number of attempts; 1 means the first failure
	 * abandons the item.
	 */
	private int _numOfTries=1;
	
	/** Map to hold the jobs executing for a job id*/
	private Map<String,List<JobExecutor>> _jobExes=new HashMap<>();
	
	
	
	
	
	/**
	 * The tracer is built before initialize because initialize logs through it; a malformed
	 * attribute in the configuration makes the constructor throw.
	 */
	public BasicWorker(String appName) throws Exception{
		super(appName);
		_t=new Tracer(_appName, className);
		initialize();
		
	}

	/**
	 * Starts a ring worker on the settings in ring.properties. Returns after a shutdown command.
	 */
	public static void main(String[] args) throws Exception{
		// The state keeper has to be set before start, since start joins the ring through it;
		// start throws if no backlog reader was set, and returns only after a shutdown command.
		String appName="ring-worker";
		IWorker worker=new BasicWorker(appName);
		worker.setStateKeeper(StateKeeperFactory.getSlaveStateKeeper("zookeeper", appName))
			.setBacklogReader(BacklogReaderFactory.get("zk-worker-backlog-reader", worker.getInstaceId(), appName));
		worker.start();
	}
	
	private  void initialize() throws Exception{
		final String my_name="initialize";
	
		String logConfigFile="/tenx/config/ring-worker.xml";
		
		 // Points log4j at the XML file, so the log settings come from that file and not from the
		 // classpath.
		 LoggerContext context = (LoggerContext)LogManager.getContext(false);
		 File file = new File(logConfigFile);
		 context.setConfigLocation(file.toURI());
		 
		
		_t=new Tracer(_appName, className);
		_numOfTries=AppConfig.getInt(RingProperty.COMMON_RING_WORKER_BACKLOG_EXECUTION_ATTEMPTS);
		
		
		AttributesJson wkrAttributes=new AttributesJson(_appName);
		// Each entry must hold exactly one colon: "zone:east" gives key "zone" and value "east",
		// while "a:b:c" splits into three parts and throws.
		if(AppConfig.contains(RingProperty.COMMON_RING_WORKER_USER_ATTRIBUTES)){
			List<String> userAttributes=AppConfig.getList(RingProperty.COMMON_RING_WORKER_USER_ATTRIBUTES);
			for(String attribute:userAttributes){
				String[] splits=attribute.split(":");
				if(splits.length != 2){
					throw new IllegalArgumentException("User attribute : " + attribute + " given in invalid format (VALID FORMAT=> KEY:VALUE");
				}
				wkrAttributes.setUserRequirement(splits[0], splits[1]);
			}
		}
		
		if(AppConfig.contains(RingProperty.COMMON_RING_WORKER_SYSTEM_ATTRIBUTES)){
			List<String> systemAttributes=AppConfig.getList(RingProperty.COMMON_RING_WORKER_SYSTEM_ATTRIBUTES);
			for(String attribute:systemAttributes){
				String[] splits=attribute.split(":");
				if(splits.length != 2){
					throw new IllegalArgumentException("User attribute : " + attribute + " given in invalid format (VALID FORMAT=> KEY:VALUE");
				}
				wkrAttributes.setSystemRequirement(splits[0], splits[1]);
			}
		}
		
		// Built after both attribute lists are parsed, so the JSON passed to joinRing in start
		// includes them.
		_workerData=getWorkerData(wkrAttributes);
		_bc=new RingBC("BasicWorker", _appName);
		
		_t.debug(my_name, "Initialization done !!!");
		
	}
	
	/**
	 * Returns a JSON object with the attributes under "AttributesInfo" and each field of the slot
	 * state's JSON copied beside it at the top level.
	 */
	private String getWorkerData(AttributesJson workerAttributes){
		final String my_name="getWorkerData";
		try{
		ObjectMapper mapper = new ObjectMapper();
		JsonNode root = mapper.createObjectNode();
		((ObjectNode) root).set("AttributesInfo", workerAttributes.asJson());
		((ObjectNode) root).setAll((ObjectNode)_workerSlotState.asJson());
		return root.toString();
		}
		catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
		
	}
		

	@Override
	public IWorker setStateKeeper(IWorkerStateKeeper stateKeeper) {
		final String my_name="setStateKeeper";
		try{
			Snippets.ThrowIfNull(stateKeeper, "stateKeeper cannot be null!");
			this._stateKeeper=stateKeeper;
			// Registering this worker lets the state keeper deliver ring commands, such as
			// shutdown or job stop, to the on-command methods below.
			this._stateKeeper.registerCallbacks(this);
			_t.debug(my_name, "Worker state keeper  initialization done !");
			return this;
			
		}catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
		
		
		
		
	}

	@Override
	public String getInstaceId() {
		
		return _instanceId;
	}

	/**
	 * Blocks in the polling loop until onShutdownCommand sets _inShutdownState, a callback has
	 * stored an exception, or the state keeper loses its connection. The finally block stops jobs,
	 * closes the reader and shuts the state keeper down on every path.
	 */
	@Override
	public IWorker start() throws Exception {
		final String my_name = "start";

		try {
			_t.debug(my_name, "Starting the basic worker...");
			// Checking for pre-requisites,if not set then throw exceptions
			throwIfBacklogReaderNotSet();

			/*
			 * Worker joins the ring through the state keeper.
			 */
			this._stateKeeper.joinRing(_instanceId, _workerData);
			_t.debug(my_name, "Joined the ring! Instance Id: " + _instanceId);
			
			// Worker main loop
			_t.debug(my_name, "STARTED !!!!");
			boolean print=true;
			while (!_inShutdownState) { 
				
				// Rethrows an exception stored by a job callback, which ends the worker through
				// the catch and finally blocks below.
				throwIfAnyException();
				
				// Getting the connection state for the ring
				if (!_stateKeeper.isConnected()) {
					throw new IllegalStateException("STATE KEEPER LOST  THE CONNECTION !!!");
				}
				
				
				// The flag is cleared while the reader keeps returning nothing, so an idle worker
				// logs the polling message once, not every half second.
				if(print){
					_t.debug(my_name, "Polling for the next Backlog item.....");
				}
				// A null item means nothing is ready; the else branch then waits 500 ms before
				// polling again.
				IBacklogItem item=_backlogReader.next();
				if(item !=null){
				print=true;
				System.out.println("BACKLOG : " + item.getJobdata());
				/*
				 * Creating a context for the job and populate all the required
				 * details for the job that we are getting from the backlog.
				 */
				IContext context=this._stateKeeper.getNewContext();
				// The executor reads the item and its id and worker from this context, and the
				// callbacks later read the same context back.
				context.setBacklogItem(item);
				context.setBacklogItemId(item.getId());
				context.setBacklogItemPriority(item.getPriority());
				context.setWorker(_instanceId);
				// The item is reported as acquired before it is submitted; the executor later
				// reports it as running, completed or failed.
				_bc.backlogAcquired(item.getId(), _instanceId);
				_t.debug(my_name, "Backlog : " + item.getId() + " is marked as ACQUIRED !!");
				
				/*
				 * We got the backlog. Now we are ready to submit
				 * it for execution.
				 */
				
				_t.debug(my_name, "Submitting the backlog : " + item.getId() + " for execution...");
				/*
				 * We submit the backlog to be executed on a separate
				 * thread
				 */
				JobExecutor jbe = new JobExecutor(context,_appName);
				// Without this registration the executor has no watcher, so no callback would free
				// the slot or remove the item from the reader.
				jbe.registerCallBacks(this);
				
				/*
				 * Save the Job in the job list
				 */
				String id=jbe.getJob().getId()+jbe.getJob().getGroupId();
				
				// The key is job id followed by group id, e.g. job "7" in group "A" gives "7A".
				// Several running instances of one job share a list, and stopJob stops them all by
				// this key.
				synchronized(_jobExes){
					if (_jobExes.containsKey(id)) {
						List<JobExecutor> jbList = _jobExes.get(id);
						jbList.add(jbe);
						_jobExes.put(id, jbList);
					} 
					else {
						List<JobExecutor> jbList = new ArrayList<JobExecutor>();
						jbList.add(jbe);
						_jobExes.put(id, jbList);
					}
				
				}
				
				
				// The executor is filed in _jobExes before it is submitted, so a stop command that
				// arrives while it runs can find it.
				_workerThreadPool.submit(jbe);
				_t.debug(my_name, "SUMBITTED !!!");
				
				}
				else{
					print=false;
					Thread.sleep(500);
				}
				
			}
			// Graceful path: stop or pause jobs, then wait for the pool to drain before telling
			// the ring that the worker has shut down.
			workerThreadPoolShutdown();
			IContext c=new RingContext();
			c.setWorker(_instanceId);
			c.setRingEvent(RingEvent.SYS_SHUTDOWN);
			// Sends SYS_SHUTDOWN with this worker's instance id, so the state keeper sees that the
			// shutdown finished.
			_stateKeeper.eventResponse(RingEvent.SYS_SHUTDOWN, c);
			_bc.workerDown(_instanceId, null);
			return this;
		} 
		catch (Exception e) {
			_t.error(my_name, e);
			_bc.workerDown(_instanceId, e);
			throw e;
		}
		catch(Error e){
			// Errors are logged and reported as the worker going down, like exceptions, and then
			// rethrown.
			_t.error(my_name, "Caught an error...");
			_t.error(my_name,  e.getMessage());
			_t.error(my_name, e.toString());
			_bc.workerDown(_instanceId, e);
			throw e;
		}
		finally {
			_t.debug(my_name, "SHUTTING DOWN ........");
			
			
			// Runs on failure as well; after a graceful shutdown the pool is already empty, so
			// shutdownNow has nothing left to interrupt.
			stopJobs();
			_workerThreadPool.shutdownNow();
			if(_backlogReader!=null) _backlogReader.close();
			this._stateKeeper.shutdown();
		}

	}
	
	/**
	 * Acts on every executor still filed in _jobExes and logs the instance ids of jobs that can be
	 * neither stopped nor paused, which the pool must wait for.
	 */
	private void stopJobs() throws Exception  {
		final String my_name="stopJobs";
		try{
			List<JobExecutor> runningJobs=new ArrayList<>();
		synchronized(_jobExes){
			for (List<JobExecutor> jbList : _jobExes.values()) {
				for(JobExecutor jb:jbList){
				
					// Stopping is checked first, so a job that is both stoppable and resumable is
					// stopped, not paused.
					if(jb.isStoppable()){
						// Stoppable jobs are stopped, resumable ones are paused,
						// the rest are left running.
					
						jb.stopJob();
						_t.debug(my_name, "Job :" + jb.getJob().getId() + " with instaceId :" + jb.getJobInstanceId() +" STOPPED !");
					}
					else if(jb.isResumable()){
						jb.pauseJob();
						_t.debug(my_name, "Job :" + jb.getJob().getId() + " with instaceId :" + jb.getJobInstanceId() +" PASUED !");
					}
					else{
						runningJobs.add(jb);
					}
				
				}
				
			
			}
		}
		
		//This would print all job instances that we know of
		//for which we are waiting to complete.
		_t.debug(my_name, "Waiting for the following jobs instances to COMPLETE...");
		_t.debug(my_name, "Instances : ");
		_t.debug(my_name, "----------------------------------------------");
		for(JobExecutor j:runningJobs){
			_t.debug(my_name, j.getJobInstanceId());
		}
		_t.debug(my_name, "----------------------------------------------");
	}
		catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
	
	}

	
	
	/**
	 * Only the first exception is kept; later ones are logged by the caller and then dropped.
	 */
	private void markException(Exception e){
		if(e != null && _e ==null){
			_e = e;
		}
	}
	private void throwIfAnyException() throws Exception{
		if(_e != null){
			throw _e;
		}
	}
	/**
	 * Sets the backlog reader for the worker
	 */
	@Override
	public IWorker setBacklogReader(IBacklogReader backlogReader){
		final String my_name="setBacklogReader";
		try{
			Snippets.ThrowIfNull(backlogReader, "backlogReader cannot be null!");
			this._backlogReader=backlogReader;
			_t.debug(my_name, "Worker backlog reader initialization done !");
			return this;
			
		}catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
		
	}
	
	/**
	 * Checked at the start of start, because the polling loop calls the reader on every pass.
	 */
	private void throwIfBacklogReaderNotSet(){
		if(_backlogReader == null){
    		throw new IllegalStateException("Need to set backlog reader !");
    	}
	}
	
	
	
	/**
	 * shutdown accepts no new tasks, and the loop then polls every 500 ms until every submitted
	 * executor has returned.
	 */
	private void workerThreadPoolShutdown() throws Exception{
		final String my_name="workerThreadPoolShutdown";
		try{
		_t.debug(my_name, "Gracefully shutting down the wroker ....");
		stopJobs();
	
		_workerThreadPool.shutdown();
		
		
		_t.debug(my_name, "Shutdown called !");
		
		
		_t.debug(my_name, "Waiting for all jobs to completed....");
		while(!_workerThreadPool.isTerminated()){
			Thread.sleep(500);
		}
		_t.debug(my_name, "All jobs terminated ... shutting down !!");
		}
		catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
		
	}

	/**
	 * Only sets the flag; start's loop notices it on its next pass, after any current poll or 500
	 * ms sleep.
	 */
	@Override
	public  synchronized void onShutdownCommand(IContext context) {
		final String my_name="onShutdown";
		try{
			_t.debug(my_name, "SHUTDOWN  ring system command called !!" );
			_t.debug(my_name, context.toString());
			_inShutdownState=true;
		}
		catch(Exception e){
			_t.error(my_name, e);
			markException(e);
			
		}
		
	}

	@Override
	public  synchronized void onStartCommand(IContext context) {
		throw new NotImplementedException();
		
	}

	@Override
	public  synchronized void onPauseCommand(IContext context) {
		
		throw new NotImplementedException();
		
		
	}
	
	@Override
	public void onResumeCommand(IContext context) {
		throw new NotImplementedException();
		
	}
	/**
	 * Retries an item by delaying it in the reader with a growing delay, and abandons it once its
	 * failure count reaches _numOfTries. With 3 attempts: the first failure records 1 and delays
	 * by 5, the second records 2 and delays by 10, and the third reaches 3 and abandons.
	 */
	@Override
	public synchronized void onError(IContext context){
		final String my_name="onError";
		try{
			String backlogId=context.getBacklogItemId();
			int tries=1;
			_t.debug(my_name, "Backlog : " + backlogId + "FAILED !!");
			if(_triesInfo.containsKey(backlogId)){
				tries=_triesInfo.get(backlogId);
				 tries=tries+1;
				
				_t.debug(my_name, "NO OF TRIES : " + tries);
				// Compared after incrementing, so the count includes the current failure.
				if(tries>=_numOfTries){
					/*
					 * abandon the backlog item
					 */
					abandon(context);
				}
				else{
					/*
					 * Delay the backlog item.
					 */
					int delay=tries*5;
					// The delay grows by 5 with each failure; the updated count is stored only on
					// this path, because abandon removes the entry.
					_backlogReader.delay(backlogId,delay);
					_triesInfo.put(backlogId, tries);
					_t.debug(my_name, "Backlog : " + backlogId + " is DELAYED by " + delay + " backlogs...");
					
				}
			}
			else{
				// First failure for this id: the count starts at 1, and with _numOfTries set to 1
				// the item is abandoned at once.
				_triesInfo.put(backlogId, tries);
				tries=_triesInfo.get(backlogId);
				
				if(tries>=_numOfTries){
					// Abandon the backlog item
					abandon(context);
					
				}
				else{
					int delay=tries*5;
					_backlogReader.delay(backlogId, delay);
					_triesInfo.put(backlogId, tries);
					
					_t.debug(my_name, "Backlog : " + backlogId + " is DELAYED by " + delay + " backlogs...");
				}
			
				
				
			}
		}
		catch(Exception e){
			_t.error(my_name, e);
			markException(e);
		}
		
	}
	
	/**
	 * Abandons the backlog item, frees its slot and drops its executor.
	 */
	private void abandon(IContext context) throws Exception{
		final String my_name="abandon";
		String backlogId=context.getBacklogItemId();
		// The failure count is cleared so an item of the same id, if it comes back, starts
		// counting from zero.
		_triesInfo.remove(backlogId);
		// Dropped before the item leaves the reader, as in onComplete.
		dropJobExecutor(context);
		_backlogReader.abandon(backlogId);
		// Releases this worker's slot in the state keeper once the item is no longer its to run.
		_stateKeeper.freeUpSlot();
		_t.debug(my_name, "Backlog : " + backlogId + " is ABANDONED !!");
	}
	
	/**
	 * Drops the item's executor from the executors of its job, under the lock that start holds
	 * while it registers one.
	 */
	private void dropJobExecutor(IContext context){
		// Rebuilds the _jobExes key from the job and group ids that the JobExecutor constructor
		// put into the context.
		String id = context.getJobId()+context.getGroupId();
		synchronized(_jobExes){
			List<JobExecutor> lst = _jobExes.get(id);
			Iterator<JobExecutor> itr = lst.iterator();
			while(itr.hasNext()){
				JobExecutor j = itr.next();
				// Removes only the executor whose instance id matches this backlog item, leaving
				// other instances of the same job filed.
				if(j.getJobInstanceId().equals(context.getBacklogItemId())){
					   itr.remove();			   
					      }
			}
			// An empty list is removed, so stopJob then reports the job as not found rather than
			// found with no instances.
			if(lst.size() == 0){
				_jobExes.remove(id);
			}
			else{
				_jobExes.put(id, lst);
			}
		}
	}
	
	/**
	 * Answers a job stop command: it reports SYS_JOB_FOUND, stops every instance filed under the
	 * job and group key, or reports SYS_JOB_NOT_FOUND. Each stopped instance later confirms
	 * through onStop.
	 */
	private void stopJob(IContext context) {
		final String my_name="stopJob";
		try{
		String jobId=context.getJobId();
		String gId=context.getGroupId();
		String id=jobId+gId;
		 IContext rc=new RingContext();
		 rc.setWorker(_instanceId);
		 rc.setjobId(jobId);
		 rc.setGroupId(gId);
		 
		
		synchronized(_jobExes){
			if(_jobExes.containsKey(id)){
				_t.debug(my_name, "Job with id : " + jobId  +" ,Group Id :" + gId + "  FOUND !!");
				// The found reply is sent before any instance is stopped, so the ring gets it even
				// if a later instance cannot be stopped.
				rc.setRingEvent(RingEvent.SYS_JOB_FOUND);
				_stateKeeper.eventResponse(RingEvent.SYS_JOB_STOP, rc);
				List<JobExecutor> jbList=_jobExes.get(id);
				_t.debug(my_name, "INSTANCES for the job id : " + jobId +" ,Group Id :" + gId + " ");
				_t.debug(my_name, "-----------------------------------------------------");
				for(JobExecutor j: jbList){
					_t.debug(my_name, j.getJobInstanceId());
				}
			
				for (JobExecutor jbe : jbList) {
					if (jbe.isStoppable()) {
						jbe.stopJob();
						_t.debug(my_name,
								"STOPPING the Instnace : " + jbe.getJobInstanceId());
					} else {
						_t.debug(my_name,
								"Job with id : " + jobId  +" ,Group Id :" + gId + "  FOUND !!");
						// The first unstoppable instance ends the loop: instances before it were
						// already told to stop, and instances after it are left running.
						rc.setRingEvent(RingEvent.SYS_JOB_CAN_NOT_STOP);
						_stateKeeper.eventResponse(RingEvent.SYS_JOB_STOP,rc);
						return;
					}

			
				}}
			
		
			else{
				rc.setRingEvent(RingEvent.SYS_JOB_NOT_FOUND);
				_t.debug(my_name, "Job with id : " + jobId +" ,Group Id :" + gId + " NOT  FOUND !!");
				_stateKeeper.eventResponse(RingEvent.SYS_JOB_STOP, rc);
				return;
			}
		}
}
		catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Method that handles the job instance stop
	 * 
	 * @param context
	 */
	private void stopJobInstance(IContext context) {
		// Searches every job's list for the executor whose instance id equals the backlog item id;
		// a stoppable match gets no reply here, since onStop sends SYS_JOB_STOP_DONE once its run
		// ends.
		final String my_name="stopJobInstance";
		try {
			String id = context.getBacklogItemId();
			IContext rc = new RingContext();
			rc.setWorker(_instanceId);
			rc.setBacklogItemId(id);
			boolean found = false;
			
			synchronized (_jobExes) {
				for (Map.Entry<String, List<JobExecutor>> entry : _jobExes
						.entrySet()) {
					List<JobExecutor> lst = entry.getValue();
					Iterator<JobExecutor> itr = lst.iterator();
					while (itr.hasNext()) {
						JobExecutor jbe = itr.next();
						if (jbe.getJobInstanceId().equals(id)) {
							found = true;
							_t.debug(my_name, "Job with instance id : " + id
									+ " FOUND !!");
							
							if (jbe.isStoppable()) {
								jbe.stopJob();
								_t.debug(my_name,"Stopping the job with instance id : " + id);
							} else {
								_t.debug(my_name,"Job with instance id : " + id + "is UNSTOPPABLE...");
								rc.setRingEvent(RingEvent.SYS_JOB_CAN_NOT_STOP);
								_stateKeeper.eventResponse(RingEvent.SYS_JOB_STOP, rc);
							}
							// Backlog ids identify single instances, so the search stops at the
							// first match, and the check after the inner loop leaves the outer
							// loop as well.
							break;
						}

					}
					if (found) {
						break;
					}

				}
				
			}
			// Reached only when no filed executor has this id, for example after the item was
			// dropped on completion or abandon.
			if(!found){
				_t.debug(my_name,"Job with instance id : " + id + "is NOT FOUND...");
				rc.setRingEvent(RingEvent.SYS_JOB_NOT_FOUND);
				_stateKeeper.eventResponse(RingEvent.SYS_JOB_STOP, rc);
			}

		
		
	}
		catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Chooses instance or whole-job stop by the ring event; any other event is ignored.
	 */
	@Override
	public  synchronized void onStopJobCommand(IContext context) {
		Snippets.ThrowIfNull(context, "context cannot be null !!");
		
		if(context.getRingEvent().equals(RingEvent.SYS_JOB_INSTANCE_STOP)){
			this.stopJobInstance(context);
		}
		else if(context.getRingEvent().equals(RingEvent.SYS_JOB_STOP)){
			stopJob(context);
		}
		
		
	}

	@Override
	public synchronized void onBootupComplete(IContext context) {
		
	}
	
	/**
	 * Path when the job stop is completed successfully
	 */
	@Override
	public synchronized void onStop(IContext context){
		final String my_name="onStop";
		try{
			String backlogId=context.getBacklogItemId();
			// A stopped item is deleted from the reader, not retried, and the reply to the ring
			// marks the stop as done.
			_triesInfo.remove(backlogId);
			_backlogReader.delete(backlogId);
			_stateKeeper.freeUpSlot();
			context.setRingEvent(RingEvent.SYS_JOB_STOP_DONE);
			_stateKeeper.eventResponse(RingEvent.SYS_JOB_STOP, context);
			
			
		}
		catch(Exception e){
			_t.error(my_name, e);
			markException(e);
		}
		
	}

	@Override
	public synchronized void onPause(IContext context) {
		final String my_name="onPause";
		try{
			String backlogId=context.getBacklogItemId();
			_triesInfo.remove(backlogId);
			// Unlike onStop, the item goes back to the reader instead of being deleted, so a
			// paused job can be read and run again.
			_backlogReader.unread(backlogId);
			_stateKeeper.freeUpSlot();
			
			
		}
		catch(Exception e){
			_t.error(my_name, e);
			markException(e);
		}
		
	}

	/**
	 * Path to take when the job is completed successfully
	 */
	@Override
	public  synchronized void onComplete(IContext context){
		final String my_name="onComplete";
		try{
			String backlogId=context.getBacklogItemId();
			_triesInfo.remove(backlogId);
			// Dropped before the item is deleted: the reader hands out an item of the same id only
			// after that, so its executor is not dropped with this one.
			dropJobExecutor(context);
			
			_backlogReader.delete(backlogId);
			
			
			// Frees the slot last, after the item has left the reader.
			_stateKeeper.freeUpSlot();
			
			
		}
		catch(Exception e){
			_t.error(my_name, e);
			markException(e);
		}
		
	}


}
