/*
 * Keeps one worker's membership and slot state in ZooKeeper under the ring node /<ringId>.
 * Construction creates the shared worker parent node. joinRing then validates the instance id,
 * creates this worker's backlog nodes with one child per priority, registers the worker and starts
 * a watch on the ring node. The inner watch turns child nodes of the ring node into shutdown,
 * job-stop and job-instance-stop events passed to executeCallback. eventResponse acknowledges
 * those events by creating nodes under the event's node, and freeUpSlot changes a counter on the
 * backlog node under a lock; both rely on the _instanceId and backlog path that joinRing sets, so
 * joinRing must run first.
 */
package tenx.common.ring.core.state.zk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.zookeeper.KeeperException;

import tenx.common.ring.common.BacklogItemPriority;
import tenx.common.ring.common.RingBC;
import tenx.common.ring.common.RingEvent;
import tenx.common.ring.common.RingProperty;
import tenx.common.ring.common.ZkNodeWatch;
import tenx.common.ring.core.IContext;
import tenx.common.ring.core.state.BaseWorkerStateKeeper;
import tenx.common.utils.Snippets;
import tenx.common.utils.TenxUtilities;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;
import tenx.common.zookeeper.GeneralLockGate;

public class ZKWorkerStateKeeper extends BaseWorkerStateKeeper {

	// ===========================================================================================================================================================
	// Variables 
	private static final String _className = "ZKWorkerStateKeeper";
	
	/**
	 * Priority names; joinRing turns each one into a child of this worker's backlog node.
	 */
	private static final List<String> _jobPriorites=BacklogItemPriority.toListOfStrings();
	
	private String _ringNodePath;
	private String _workerNodePath;
	private String _workerBacklogNodePath;
	
	/**
	 * Shared by the outer class and the inner watch. shutdown sets it to null, so any later call
	 * through it throws NullPointerException.
	 */
	GeneralLockGate _zk;
	
	private RingNodeWatch _ringNodeWatch;
	
	/**
	 * Set by the watch when the ring node is deleted; from then on isConnected throws instead of
	 * reporting the connection.
	 */
	private boolean _ringNodeDeleted=false;
	
	private Tracer _t;
	
	private RingBC _bc;
	
	
	
	// ===========================================================================================================================================================
	// Constructors 
	
	public ZKWorkerStateKeeper(String appName) throws Exception{
		super(appName);
		// With ring id "r1" these give "/r1" and "/r1/worker".
		_ringNodePath="/"+_ringId;
		_workerNodePath="/"+_ringId+"/"+"worker";
		_t=new Tracer(_appName, ZKWorkerStateKeeper._className);
		// Runs only after the paths and tracer are set, because initialize creates the node at
		// _workerNodePath.
		initialize();
	}
	
	
	// ===========================================================================================================================================================
	// Methods
	
	@Override
	protected void initialize() throws Exception {
		_zk = new GeneralLockGate(_appName);
		_zk.createPersistentNode(_workerNodePath, null, true);
		_bc=new RingBC(_className,_appName);
	}

	@Override
	public void joinRing(String instanceId, String workerData) throws Exception {
		
		final String my_name="joinClusterAsSlave";
		
		try{
			
			Snippets.ThrowIfNullOrEmptyString(instanceId, "instanceId cannot be null or empty !");
			// The field is assigned before doSingletonCheck because the check reads the field
			// rather than the argument.
			_instanceId=instanceId;
			Snippets.ThrowIfNullOrEmptyString(workerData, "workerData cannot be null or empty!");

			// Runs before any node is created, so a rejected id leaves no backlog or registration
			// nodes behind.
			this.doSingletonCheck();
			
			// /<ringid>/worker-backlogs/<instaceid>/
			_workerBacklogNodePath="/"+_ringId+"/"+"worker-backlogs"+"/"+_instanceId;
			
			String nodePath=_workerNodePath+"/"+_instanceId;
			
			// create node where information about idle and busy BACKLOGS on each workers will be stored
			_zk.createPersistentNode(_workerBacklogNodePath, null, true);
			
			for(String jb:_jobPriorites){
				String node=_workerBacklogNodePath+"/"+jb;
				_zk.createPersistentNode(node, null, false);
			}
			
			// The registration node goes through createEphemeralNode, while the backlog nodes
			// above are created as persistent.
			_zk.createEphemeralNode(nodePath, workerData);	
			
			// The watch starts only after registration, so ring events reach a worker that is
			// already listed.
			_ringNodeWatch=new RingNodeWatch();
			_ringNodeWatch.watch();
			
			// =============================================================================================================================
			// Tell bookeeper we joined the ring !
			
			int slots=AppConfig.getInt(RingProperty.COMMON_RING_WORKER_THREADS);
			// The configured worker thread count is reported as this worker's slot count.
			_bc.workerJoined(_instanceId, slots);
			
			
		}catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
				
	}

	@Override
	public boolean isConnected() {
		// A deleted ring node counts as a fatal state rather than a disconnect.
		if(_ringNodeDeleted) throw new IllegalStateException("RING NODE DELETED IN ZOOKEEPER !!!");
		return _zk.isConnected();
	}
	
	private void doSingletonCheck() throws Exception {
		
		final String my_name="singletonCheck";
			
		try{
		
			// << InstaceId should be formated as such !>>
			// instaceId =IP_worker_UUID
			
				String[] splits=_instanceId.split("_");
		    	String machineIP=TenxUtilities.getIPv4Address();
		    	
		    	if(splits.length!=3 || ! splits[0].equals(machineIP)) { 
		    		throw new IllegalArgumentException("'instaceId' is having wrong format .. please provide auto generated instace id ( use IWorker.getInstaceId())");
		    	}
		    	
		    	List<String> workerNodes=_zk.getChildren(_workerNodePath);
		    	
		    	for(String n:workerNodes){
		    		// A worker node starting with this machine's IP and its '_' means another worker
		    		// already runs on this host.
		    		if (n.startsWith(machineIP+"_")){
		    			throw new IllegalStateException("Ring-worker process is already running on this machine ....");
		    		}
		    	}
		    	
			}catch(Exception e){
				_t.error(my_name,"");
				throw e;
			}
		
	}
	
	@Override
	public IContext getNewContext(){
		return new RingContext();
	}
	
	@Override
	public void shutdown() throws InterruptedException{
		
		final String my_name="close";
				
		try{
			_zk.close();
			// A second call to shutdown or isConnected after this throws NullPointerException.
			_zk=null;
		}catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
		
	}
	
	
	/**
	 * Watches the ring node. _children holds the previous child list, so a job-stop node fires
	 * only on the pass where it first appears.
	 */
	private class RingNodeWatch extends ZkNodeWatch{
		
		private boolean _inShutdownMode=false;
		private List<String> _children;
		
		public RingNodeWatch() throws Exception{			
			super(ZKWorkerStateKeeper.this._zk, ZKWorkerStateKeeper.this._ringNodePath, ZKWorkerStateKeeper.this._appName);
			_children=new ArrayList<String>();
			this.lookForMissedEvents();
		}

		private synchronized void sendEvent(RingEvent event) throws Exception{
			sendEvent(event, null, null, null);
		}
		private synchronized void sendEvent(RingEvent event, String jobInstanceId) throws Exception{
			sendEvent(event, null, null, jobInstanceId);
		}
		/**
		 * Re-arms the watch first when rewatch(event) asks for it. It then builds the context:
		 * jobId and groupId are set only when both are non-null, and the last argument becomes the
		 * backlog item id.
		 */
		private synchronized void sendEvent(RingEvent event, String jobId,String groupId,String instanceId) throws Exception{
			
			final String my_name="sendEvent";
			
			if(rewatch(event)) 
				try {
					super.watch();
				} catch (KeeperException e) {
					_t.error(my_name, e);
					throw e;
				}
			
			RingContext r= new RingContext();
			r.setRingEvent(event);
			if(!Snippets.IsStringNullOrEmpty(_instanceId)) r.setWorker(_instanceId);
			
			if(!Snippets.IsNull(jobId)&&!Snippets.IsNull(groupId)){
				r.setjobId(jobId);
				r.setGroupId(groupId);
			}
			
			if(!Snippets.IsStringNullOrEmpty(instanceId)) r.setBacklogItemId(instanceId);
			
			executeCallback(event, r);
		}
		
		/**
		 * A SYS_SHUTDOWN child fires one event and then stays quiet, because _inShutdownMode is
		 * reset only on a pass where that child is gone. While shutdown is present, stop nodes are
		 * not examined but are still stored in _children, so they are never reported later.
		 */
		protected synchronized void processEvent() throws Exception{
			
			final String my_name="processEvent";
			
			try{

				List<String> children=_zookeeper.getChildren(_nodePath);

				RingEvent event=null;
				
				// =========================================================================================================================================================================
				// Shutdown Node ??
				
				if(children.contains(RingEvent.SYS_SHUTDOWN.toString())){
					
					if(!_inShutdownMode){
						_inShutdownMode=true;
						event=RingEvent.SYS_SHUTDOWN;
						sendEvent(event);
					}
					/* forget it ... already sent ... */
					
				}else{
						// not a shutown; lets check for job stop events ..
						for(String c:children){
							if(c.startsWith(RingEvent.SYS_JOB_STOP.toString())&&!_children.contains(c))
							{
								// The part count decides the event: "<stop>_42_g1" gives 3 parts,
								// a SYS_JOB_STOP for job 42 and group g1; "<stop>_7" gives 2
								// parts, a SYS_JOB_INSTANCE_STOP for item 7. Any '_' inside the
								// prefix or the ids changes the count, and such names are logged
								// and skipped.
								String[] splits=c.split("_"); // <<JOB_STOP>_<JOBID>_<GROUPID>> OR <<JOB_STOP>_<BACKLOG_ITEM_ID>>
								if(splits.length==3){
									// stop signal for a specific job ...
									sendEvent(RingEvent.SYS_JOB_STOP, splits[1] , splits[2] ,null);
								}else if (splits.length==2){
									// stop signal for a specific job instance ...
									sendEvent(RingEvent.SYS_JOB_INSTANCE_STOP, splits[1]);
								}else{
									_t.error(my_name, "Invalid job stop command passed : "+ c);
								}
							}
						}
						_inShutdownMode=false;
				}
				
				// Saved so that the next pass reports only stop nodes that are new since this one.
				_children=children;
				super.setWatchIfNotWatching();
				
			}catch(Exception e){
				_t.error(my_name, e);
				throw e;
			}
		}
		
		protected void nodeDeletedEvent(){
			// Read by isConnected, which then throws on every call.
			_ringNodeDeleted=true;
		}

	}

	/**
	 * Handles only SYS_JOB_STOP and SYS_SHUTDOWN. Other events, a null context and handler
	 * failures are logged and not rethrown to the caller.
	 */
	@Override
	public void eventResponse(RingEvent event, IContext context) {
		final String my_name="eventResponse";
		try{
		
			Snippets.ThrowIfNull(context, "context cannot be null !");

			switch(event){
			case SYS_JOB_STOP:
				respondToJobStopEvent(context);
				break;
			case SYS_SHUTDOWN:
				respondToRingShutdownEvent(context);
				break;
			default:
				throw new IllegalArgumentException("Unsupported event type !");
			}
						
		
		}catch(Exception e){
			_t.error(my_name, e);
		}
	}

	private void respondToRingShutdownEvent(IContext context) throws Exception {
		final String my_name="respondToRingShutdownEvent";
		try {
			
			// For ring "r1" and instance "i1" this is /r1/<SHUTDOWN>/i1/<SHUTDOWN>, where
			// <SHUTDOWN> is the event's string form.
			String nodePath="/"+_ringId+"/"+RingEvent.SYS_SHUTDOWN.toString()+"/"+_instanceId+"/"+RingEvent.SYS_SHUTDOWN.toString();
			
			if(!_zk.exists(nodePath)){
				_zk.createEphemeralNode(nodePath, null);
			}
			
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
		
	}
	/**
	 * Uses the job-and-group stop node if it exists under the ring node, otherwise the
	 * backlog-item stop node. It acknowledges by creating a node named after the context's event
	 * under <stopNode>/<instanceId>. The empty catches leave a name null if building it threw.
	 */
	private void respondToJobStopEvent(IContext context) throws Exception {
		
		final String my_name="respondToJobStopEvent";
		
		try {
			
			String node="";
			String jgNode=null;
			String instNode=null;
			
			try{
				
				jgNode=RingEvent.SYS_JOB_STOP+"_"+context.getJobId()+"_"+context.getGroupId();
				
			}catch(Exception e){}
						
			try{
				
				instNode=RingEvent.SYS_JOB_STOP+"_"+context.getBacklogItemId();
				
			}catch(Exception e){}
			
			
			String nPath="/"+_ringId+"/"+jgNode;
			
			if(_zk.exists(nPath))
			{
				node=jgNode;
			}else{
				node=instNode;
			}
			
			if(Snippets.IsStringNullOrEmpty(node)) throw new IllegalStateException("Unable to send stop command reponse....\n"+context.toString());
			
			String nodeParentPath= "/"+_ringId+"/"+node+"/"+_instanceId;
			String nodePath=nodeParentPath+"/"+context.getRingEvent().toString();
			
			// The existence check makes a repeated response do nothing instead of failing on an
			// existing node.
			if(!_zk.exists(nodePath)){
				_zk.createEphemeralNode(nodePath, null);
			}
						
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}	
		
	}

	
	// =================================================================================================================================================================================
	// Bookkeeper Section ....
	
	@Override
	public synchronized void freeUpSlot() throws Exception{
		
		final String my_name="freeUpSlot";
		
		UUID key=null;
		
		try{
			
			// The lock is taken before the read so that the read, decrement and write ("4" becomes
			// "3") are not interleaved with other lock holders. The finally block unlocks only
			// when a key was actually obtained. A missing or non-numeric value throws before any
			// write.
			key=_zk.lock(_workerBacklogNodePath);
			
			String data=_zk.read(_workerBacklogNodePath,key);
			
			Snippets.ThrowIfNullOrEmptyString(data, "data cannot be null or empty !");
			
			int slots=Integer.parseInt(data);
			
			slots--;
			
			_zk.write(_workerBacklogNodePath, String.valueOf(slots),key);
					
			_t.debug(my_name, "SLOTS UPDATED : "+slots);
			
		}catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}finally{
			if(key!=null) _zk.unlock(key);
		}
		
	}
	
	
	
}
