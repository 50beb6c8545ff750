/*
 * Runs one ring master: it joins the ring through the state keeper, waits to be elected, then
 * loops pulling backlog items and handing each to a worker chosen by the load balancer. State
 * keeper events arrive on the synchronized on* callbacks, which update the worker list, grant
 * mastership, run bootup actions and set the pause or shutdown flags that the loop polls. A
 * callback cannot throw into the loop directly, so it stores its first exception in _e, and the
 * loop rethrows it on its next pass. The setters must be called before start(), with
 * setStateKeeper before setLoadBalancer. The finally block always closes the reader and shuts down
 * the state keeper.
 */
package tenx.common.ring.core.master;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

import tenx.common.json.AttributesJson;
import tenx.common.ring.common.BacklogItem;
import tenx.common.ring.common.IBacklogItem;
import tenx.common.ring.common.IBootupAction;
import tenx.common.ring.common.RingBC;
import tenx.common.ring.common.RingEvent;
import tenx.common.ring.common.RingProperty;
import tenx.common.ring.core.IContext;
import tenx.common.ring.core.backlogreader.BacklogReaderFactory;
import tenx.common.ring.core.backlogreader.IBacklogReader;
import tenx.common.ring.core.errorhandling.IErrorHandlingStrategy;
import tenx.common.ring.core.errorhandling.SimpleErrorHandlingStrategy;
import tenx.common.ring.core.loadbalance.ILoadBalancer;
import tenx.common.ring.core.loadbalance.LoadBalancerFactory;
import tenx.common.ring.core.state.IMasterStateKeeper;
import tenx.common.ring.core.state.StateKeeperFactory;
import tenx.common.ring.core.state.zk.RingContext;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;

public class BasicMaster extends BaseMaster
{
	/**
	 * Number of queue positions to push a backlog back by; for the no-suitable-worker case it is
	 * multiplied by the attempt count.
	 */
	private static final int MOVE_BACK_BAKCLOG_IN_QUEUE_BY_POSITION = 5;
	private static final String className = "BasicMaster";
	private Tracer _t;
	/**
	 * Holds only the first exception raised in any callback; volatile so the loop thread sees a
	 * write made on a callback thread.
	 */
	private volatile Exception _e = null;
	/**
	 * Per-backlog count of no-suitable-worker retries, touched only by the start loop thread
	 * through retry().
	 */
	private HashMap<String , Integer> _attemptsForAssignment = new HashMap<String, Integer>(); 
	/**
	 * Retry limit read from config; retry() allows limit + 1 delays before the backlog is deleted.
	 */
	private int _numOfTriesForSuitableWroker = 0;
	private int _pollTime = 0;
	private RingBC _bc;
	
	public BasicMaster( String appName ) throws Exception
	{
		super( appName );
		initialize();
	}

	/**
	 * Starts a ring master on the settings in ring.properties. Returns after a shutdown command.
	 */
	public static void main( String[] args ) throws Exception
	{
		String appName = "ring-master";
		IMaster master = new BasicMaster( appName );
		// The order matters: the load balancer is wired to the state keeper, so the state keeper
		// is set first.
		master.setStateKeeper( StateKeeperFactory.getMasterStateKeeper( "zookeeper", appName ) )
			.setLoadBalancer( LoadBalancerFactory.get( "simpleloadbalancer", appName ) )
			.setBacklogReader( BacklogReaderFactory.get( "zk-master-backlog-reader", master.getInstnaceId(), appName ) )
			.setErrorHandlingStrategy( new SimpleErrorHandlingStrategy( appName ) );
		master.start();
	}

	private void initialize() throws Exception
	{
		String my_name = "initialize";
		// Setup logging properties.
		String logConfigFile = "/tenx/config/ring-master.xml";
		// Points log4j at the fixed XML path before the tracer is created, so the tracer's output
		// follows that configuration.
		LoggerContext context = (LoggerContext)LogManager.getContext( false );
		File file =  new File( logConfigFile );
		context.setConfigLocation( file.toURI() );
		//Create a tracer...
		_t = new Tracer( _appName, className );
		_numOfTriesForSuitableWroker = AppConfig.getInt( RingProperty.COMMON_RING_MASTER_BACKLOG_ASSIGN_ATTEMPTS );
		_pollTime = AppConfig.getInt( RingProperty.COMMON_RING_MASTER_BACKLOG_POLL_TIME );
		_t.debug( my_name, "Initialzation done !!" );
		_bc = new RingBC( className, _appName );
	}
	
	@Override
	public IMaster setErrorHandlingStrategy( IErrorHandlingStrategy es )
	{
		String my_name = "setErrorHandlingStrategy";
		Snippets.ThrowIfNull( es, "es cannot be null!" );
		_errHandler = es;
		_t.debug( my_name, "Error handling strategy :" + es.getClass()  + "  plugged in !!!" );
		return this;
	}
	
	/**
	 * Lets the loop surface a failure recorded by a callback thread, which ends start() through
	 * its catch and finally blocks.
	 */
	private void throwIfAnyException() throws Exception
	{
		if( _e != null )
		{
			throw _e;
		}
	}
	
	/**
	 * The first exception wins; later ones are only logged by their callbacks and are not stored.
	 */
	private void markException( Exception e )
	{
		if( (e != null) && ( _e == null ) )
		{
			_e = e;
		}
	}
	
	@Override
	public IMaster setStateKeeper( IMasterStateKeeper stateKeeper ) 
	{
		String my_name = "setStateKeeper";
		try
		{
			Snippets.ThrowIfNull( stateKeeper, "stateKeeper cannot be null !" );
			_stateKeeper = stateKeeper;
			// Registering here means callbacks can fire as soon as the state keeper chooses, so
			// they may run before start() is called.
			_stateKeeper.registerCallbacks( this );
			_t.debug( my_name, "State keeper initialzation done!" );
			return this;
		}
		catch( Exception e )
		{
			_t.error( my_name, e );
			throw e; 
		}
	}

	@Override
	public IMaster setLoadBalancer( ILoadBalancer loadBalancer )
	{
		String my_name = "setLoadBalancer";
		try
		{
			Snippets.ThrowIfNull( loadBalancer, "loadBalancer cannot be null !" );
			_loadBalancer = loadBalancer;
			// Throws if setStateKeeper was not called first, since the balancer reads worker state
			// through the state keeper.
			Snippets.ThrowIfNull( _stateKeeper, "Please set state keeper berfore setting load balancer.." );
			_loadBalancer.setWorkerConnector( _stateKeeper );
			_t.debug( my_name, "Load balancer initialzation done!" );
			return this;
		}
		catch( Exception e )
		{
			_t.error( my_name, e );
			throw e; 
		}
	}

	@Override
	public IMaster setBacklogReader( IBacklogReader reader )
	{
		String my_name = "setBacklogReader";
		try
		{
			Snippets.ThrowIfNull( reader, "reader cannot be null !" );
			_backlogReader = reader;
			_t.debug( my_name, "Backlog reader initialzation done!" );
			return this;
		}
		catch( Exception e )
		{
			_t.error( my_name, e );
			throw e; 
		}
	}

	@Override
	public void start() throws Exception
	{
		String my_name = "start";
		 try
		 {
			 _t.debug( my_name, "BASIC MASTER STARTING......." );
			 _t.debug( my_name, "Joining the ring : " + _ringId );			 
			 // Joining the ring makes this instance a candidate; the election result comes back
			 // through onMasterSelected.
			 _stateKeeper.joinRing( _instanceId, null );
			 _t.debug( my_name, "Joined the ring : " +  _ringId );
			
			 waitForMastership(); //Will not return or will somehow get the mastership...

			 _t.debug( my_name, "I AM MASTER !!!!!!" );
			 _t.debug( my_name, "MY INSTANCE ID : " + _instanceId );
			 _t.debug( my_name, "Loading the previous state....." );
			 // Reloads persisted master state after election, so backlogs assigned by an earlier
			 // master are accounted for before any new assignment.
			 _stateKeeper.loadMasterState();
			 _t.debug( my_name, "Master`s previous state reloaded..." );
			 // Suppresses the repeated polling message while the queue stays empty, and turns it
			 // back on as soon as an item is read.
			 boolean print = true; 
			 while( ! _inShutdownState )
			 {
				 
				IBacklogItem item = null;
				throwIfAnyException(); //If some event callback setup the exception, state keeper connection`s lost..etc...
				pauseIfNeeded(); //In PAUSED state
				if( print )
				{
					_t.debug( my_name, "Polling for the next Backlog item....." );
				}
				
				if( ! _stateKeeper.isConnected() ) //If connection is lost
				{
					throw new IllegalStateException( "STATE KEEPER LOST  THE CONNECTION !!!" );
				}
				
				// A null result means the queue is empty, which leads to the sleep branch below.
				item = _backlogReader.next();
				if( item != null )
				{
					print = true;
					String bId = item.getId();
					_t.debug( my_name, "Trying to assign the backlog Item : " + bId  );
					
					/*
					 * Get the information about the job and the next suitable worker...
					 */
					AttributesJson sysReq = item.getJobAttributesInfo(); //Might be null
					// The job attributes go to the balancer as they are, even when null.
					String nextWorker = _loadBalancer.getSuitableWorker( sysReq );
					/*
					 * If null for nextWorker is returned then two condition ...
					 * 1) Worker count = 0 => No workers in the ring...
					 * 2) No worker for specified requirements...
					 */
					if( Snippets.IsStringNullOrEmpty( nextWorker ) )
					{
						// A non-zero worker count means workers exist but none fit the
						// requirements, so the item is retried with a delay rather than put back
						// as unread.
						if( _loadBalancer.getWorkerCount() > 0 )
						{		
							_t.warn( my_name, "No worker with specified system requirement  found !!!"  );
							_t.warn( my_name, "Deleting the backlog : " + item.getId() );
							//Retry with a growing delay, delete once the attempts are used up
							String backlogId = item.getId();
							if( retry( backlogId ) )
							{
								// The count has already been incremented by retry, so with a step
								// of 5 the successive delays are 5, 10, 15 and so on.
								int delay = ( _attemptsForAssignment.get( backlogId) ) * MOVE_BACK_BAKCLOG_IN_QUEUE_BY_POSITION; 
								_backlogReader.delay( backlogId, delay );
								_bc.reassign( backlogId, _instanceId );
								continue;
							}
							_backlogReader.delete( item.getId() );
							_t.warn( my_name, "Backlog : " + item.getId() + " deleted !!" );
							_bc.backlogCanNotRun( backlogId, _instanceId );
							continue;
						}
						else /*NOT IMPORTANT TO TRACK ALL THE ATTEMPTS*/
						{
							_t.warn( my_name, " THERE ARE NO WORKERS RUNNING!!!" );
							_t.warn( my_name, " FAILED TO ASSIGN THE BACKLOG : " + item.getId()  );
							// With no workers at all the item is returned to the queue without
							// counting an attempt, so it never reaches the delete path.
							_backlogReader.unread( item.getId() ); //Mark the backlog as unread
								//Shift to the next backlog...
							_t.debug( my_name, "Backlog : " + item.getId() + " marked as unread..." );
							continue;
						}	
					}
					/*
					 * We got a suitable worker...
					 * Now check if slot is free in the slelcted worker
					 */
					else if( _loadBalancer.hasFreeSlot( nextWorker ) )
					{
						//If yes, then assign the backlog...
						assign( item, nextWorker ); //Notify back-log assigned...
						//Delete the backlog form backlog queue
						_t.debug( my_name, "Backlog : " + item.getId() + " successfully assigned !" );
						// The item is removed from the main queue only after assignBacklog
						// returns; if assign throws, the item stays in the queue.
						_backlogReader.delete( bId );
						_t.debug( my_name, "Backlog Item : " + bId + " is deleted from main backlogs.."  );
						
					}
					else  // All slots are busy .. Hence place backlog in delay
					{
						_t.debug( my_name, "All slots are busy in worker : " + nextWorker );
						String backlogId = item.getId();
						int delay = MOVE_BACK_BAKCLOG_IN_QUEUE_BY_POSITION;
						_backlogReader.delay( backlogId, delay );
						continue;
					}
				}
				else  //Backlog queue is empty... 
				{
					_t.debug( my_name, "Sleeping for " + _pollTime + " ms" ); 
					print = false;
					// Sleeps only when the queue is empty, so a busy queue is drained without
					// pauses.
					Thread.sleep( _pollTime );
				}
			}

			// Runs only when the loop ends on the shutdown flag; failures skip it and report
			// masterDown with the cause instead.
			IContext c = new RingContext();
			c.setWorker( _instanceId );
			c.setRingEvent( RingEvent.SYS_SHUTDOWN );
			_stateKeeper.eventResponse( RingEvent.SYS_SHUTDOWN, c );	
			_bc.masterDown( _instanceId, null );
		}
		 catch( Exception e )
		 {
			 _t.error( my_name, e );
			 _bc.masterDown( _instanceId, e );
			 throw e;
		 }
		 catch( Error e )
		 {
				_t.error( my_name, "Caught an error..." );
		    	_t.error( my_name, e.getMessage() );
		    	_t.error( my_name, e.toString() );
		    	_bc.masterDown( _instanceId, e );
		    	throw e;
		 }
		 finally
		 {
		    	// The reader null check allows start() to fail before it was set; the state keeper
		    	// is shut down with no such check.
		    	if( _backlogReader != null ) _backlogReader.close();
		    	_stateKeeper.shutdown();
		    	_t.debug( my_name, "BASIC MASTER SHUTTING DOWN......" );
		 }
	}

	
	/**
	 * Hands the item to the worker through the state keeper, keyed by the normalized backlog id
	 * and carrying its priority.
	 */
	private void assign( IBacklogItem item, String worker )
													throws Exception
	{
		IContext c = _stateKeeper.getNewContext();
		c.setBacklogItem( item );
		// The worker's copy is created sequential at this name, so it comes out as <id>_<sequence>.
		c.setBacklogItemId( BacklogItem.getNormailzedBacklogId( item.getId() ) );
		c.setBacklogItemPriority( item.getPriority() );
		c.setWorker( worker );
		_stateKeeper.assignBacklog( c );
	}
	
	/**
	 * Returns true if the backlog may be delayed again. With a limit of 3, calls one to four
	 * return true and store counts 1, 2, 3 and 4. Call five sees 4 > 3, removes the entry and
	 * returns false, which leads to deletion.
	 */
	private boolean retry( String backlogId )
	{
		boolean canTry = false;
		if( _attemptsForAssignment.containsKey(backlogId) )
		{
			int tries = _attemptsForAssignment.get( backlogId );
			if( tries <= _numOfTriesForSuitableWroker )
			{
				tries ++;
				_attemptsForAssignment.put( backlogId, tries);
				canTry = true; 
			}	
			else 
			{
				_attemptsForAssignment.remove( backlogId );
			}
		}
		else
		{
			_attemptsForAssignment.put( backlogId, 1 );
			canTry = true;
		}
		return canTry;
	}
	
	/**
	 * Reads the job types to clean up at bootup from config and passes them to the state keeper.
	 */
	private void markForCleanup()
	{
		String my_name = "cleanup";
		try
		{
			List<String> jobTypes = AppConfig.getList( RingProperty.COMMON_RING_CLEANUP_JOB_TYPES_ON_BOOTUP );
			// Removes one "none" entry, so a config set only to none passes an empty list.
			jobTypes.remove( "none" );
			_stateKeeper.markForCleanup( jobTypes );
		}
		catch( Exception e )
		{
			_t.error( my_name, e );
			throw e;
		}
	}

	///////////////////////////// RING EVENTS HERE \\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	
	@Override
	public String getInstnaceId()
	{
		return _instanceId;
	}
	
	/**
	 * Synchronized with the other callbacks so they do not interleave. It only acts when the
	 * elected id is this instance.
	 */
	@Override
	public synchronized void onMasterSelected( IContext context ) 
	{
		String my_name = "onMasterSelected";
		String masterId = context.getMaster();
		try
		{
			eventLogger( " MASTER SELECTED ", "", context );
			if( _instanceId.equals( masterId ) )
			{
				// Set before the monitor block; the waiter reads it under _mastership after being
				// notified, so it sees the value.
				_isMaster = true;
				synchronized( _mastership )
				{
					// Bootup work runs only while _bootedup is false. The flag is set by
					// onBootupComplete, which fires after bootupCompleted here.
					if( ! _bootedup  ) //For all bootup actions on first starup 
					{
						markForCleanup();
						// Stale items are deleted while the previous state loads, so it loads before bootup is done.
						_stateKeeper.loadMasterState();
						// Actions run in the order they were added; one that throws stops the
						// rest, and bootupCompleted is not sent.
						for( IBootupAction action : _bootupActions )
						{
							_t.debug( my_name, "Executing the action : " + action.getName() );
							action.doAction();
							_t.debug( my_name, "Action : " + action.getName() + " completed !" );
						}
						_t.debug( my_name, "All bootup actions completed !!" );
						_stateKeeper.bootupCompleted();
						_t.debug( my_name, "BOOT-UP PROCESS COMPLETED !!" );
					}
					// Wakes the thread blocked in waitForMastership; it is notified even when
					// bootup was already done.
					_mastership.notify();
				}
			}
		}
		catch( Exception e )
		{
			_t.error( my_name, e );
			// Stored so the loop thread rethrows it; waitForMastership itself does not check _e
			// and may wake up to find mastership already granted.
			markException( e );
		}
	}
	
	@Override
	public synchronized void onWorkerUp( IContext context ) 
	{
		String my_name = "onWorkerUp";
		try
		{
			String worker = context.getWorker();
			Snippets.ThrowIfNullOrEmptyString( worker, "worker cannot be null or empty!" );
			System.out.println( "Worker added : " + context.getWorker() );
			eventLogger( "WORKER ADDED", context.getWorker(), context );
			_loadBalancer.addWorker( worker );
		}
		catch( Exception e )
		{
			_t.error( my_name, e );
			markException( e );
		}
	}

	@Override
	public synchronized void onWorkerDown( IContext context )
	{
		String my_name = "onWorkerDown";
		try
		{
			Snippets.ThrowIfNull( context, "context cannot be null o rempty !" );
			String worker = context.getWorker();
			System.out.println(  "WORKER removed : " + worker );
			eventLogger( "WORKER WENT DOWN ", worker, context );
			_loadBalancer.removeWorker( worker );
			// Only the master recovers the worker's backlogs; a standby just updates its balancer.
			if( _isMaster )
			{
				_t.debug( my_name, "Recovering  all the backlogs assigned to the worker : " + worker );
				_stateKeeper.recoverBacklogs( worker );
			}
		}
		catch( Exception e )
		{
			_t.error( my_name, e );
			markException( e );
		}
	}
	
	@Override
	public synchronized void onMasterDown( IContext context ) 
	{
		String my_name = "onMasterDown";
		try
		{
			eventLogger( "MASTER WENT DOWN", "Current master : " + context.getMaster(), context );
		}
		catch( Exception e )
		{
			_t.error( my_name, e );
			markException( e );
		}
	}


	@Override
	public synchronized void onShutdownCommand( IContext context ) 
	{
		String my_name = "onShutdown";
		try
		{
			_t.debug( my_name, "SHUTDOWN !!!" );
			eventLogger( "SHUTDOWN", "", context );
			// The loop finishes its current pass before it sees this flag; it is not checked
			// inside pauseIfNeeded.
			_inShutdownState = true;
		}
		catch( Exception e )
		{
			_t.error( my_name, e );
			markException( e );
		}
		
	}
	
	@Override
	public synchronized void onStartCommand( IContext context ) 
	{
		String my_name = "onStart";
		try
		{
			_t.debug( my_name, "START !!!" );
			eventLogger( "START", "", context );
		}
		catch( Exception e )
		{
			_t.error( my_name, e );
			markException( e );
		}
		
	}

	@Override
	public synchronized void onPauseCommand( IContext context )
	{
		String my_name = "onPause";
		try
		{
			_t.debug( my_name, "PAUSE !!!" );
			eventLogger( "PAUSE", "", context );
			// Picked up by pauseIfNeeded at the top of the next loop pass.
			_inPausedState = true;
		}
		catch( Exception e )
		{
			_t.error( my_name, e );
			markException( e );
		}
	}
	
	@Override
	public synchronized void onResumeCommand( IContext context )
	{
		String my_name = "onResume";
		try
		{
			_t.debug( my_name, "RESUME !!!" );
			eventLogger( "RESUME", "", context );
			_inPausedState = false;
		}
		catch( Exception e )
		{
			_t.error( my_name, e );
			markException( e );
		}
	}
	
	/**
	 * Writes the event header and the full context to the info log; throws if the context is null.
	 */
	private void eventLogger( String eventHeader, String eventMsg, IContext context )
	{
		String my_name = "eventLogger";
		_t.info( my_name, "########################################### EVENT ######################################" );
		_t.info( my_name, eventHeader + " : " + eventMsg );
		_t.info( my_name, "########################################################################################" );
		_t.info( my_name, context.toString() );
		_t.info( my_name, "----------------------------------------------------------------------------------------");
	}

	@Override
	public synchronized void onComplete( IContext context ) 
	{
	}

	@Override
	public synchronized void onError( IContext context )
	{
		String my_name = "onError";
		try
		{
			// Normalizes the worker-reported id so it matches the backlog's main id.
			String backlogId = BacklogItem.getNormailzedBacklogId( context.getBacklogItemId() );
			String worker = context.getWorker();
			_t.debug( my_name, "Backlog :" + backlogId + "is marked as error by the wroker : " + worker );
			if( _isMaster )
			{
				String backlogData = _stateKeeper.readBacklog( context );
				IBacklogItem b = new BacklogItem( backlogData, _appName );
				// With no error handler set, or when the handler refuses a retry, the backlog is
				// deleted and reported as unable to run.
				if( (_errHandler != null) && ( _errHandler.canRetry( b ) ) )
				{
					_errHandler.updateNumberOfTries( b, worker );
					context.setBacklogItem( b );
					_stateKeeper.unassignBacklog( context );
				}
				else
				{
					_stateKeeper.deleteBacklog( context );
					_t.warn( my_name, "Backlog : " + backlogId + " deleted !!" );
					_bc.backlogCanNotRun( backlogId, _instanceId );
				}
			}
		}
		catch( Exception e )
		{
			_t.error( my_name, e );
			markException( e );
		}
	}

	@Override
	public synchronized void onBootupComplete( IContext context ) 
	{
		// Stops bootup work from repeating on later mastership grants.
		_bootedup = true;
	}

	@Override
	public void onStopJobCommand( IContext context )
	{
	}
	
	/**
	 * Actions run only in the first onMasterSelected before bootup completes, so they must be
	 * added before start().
	 */
	@Override
	public IMaster addBootupAction( IBootupAction action )
	{
		Snippets.ThrowIfNull( action, "action cannot be null !" );
		_bootupActions.add( action );
		return this;
	}

	@Override
	public void onStop(IContext context)
	{
	}

	@Override
	public void onPause(IContext context)
	{
	}
	
}
