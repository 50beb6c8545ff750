/*
 * Base class for a ring master: it builds a unique instance id, reads the ring id from config, and
 * gives subclasses two blocking helpers. waitForMastership parks the loop thread on the
 * _mastership monitor until a callback sets _isMaster and notifies. pauseIfNeeded holds the loop
 * while _inPausedState stays set, and reports SYS_PAUSE and SYS_RESUME to the state keeper around
 * the hold. Callback threads write the volatile shutdown and pause flags, and the loop thread
 * reads them. _stateKeeper must be set before either helper runs.
 */
package tenx.common.ring.core.master;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import tenx.common.ring.common.IBootupAction;
import tenx.common.ring.common.RingBC;
import tenx.common.ring.common.RingEvent;
import tenx.common.ring.common.RingProperty;
import tenx.common.ring.core.IBacklogWatcher;
import tenx.common.ring.core.IContext;
import tenx.common.ring.core.IRingWatcher;
import tenx.common.ring.core.ISysCommandWatcher;
import tenx.common.ring.core.backlogreader.IBacklogReader;
import tenx.common.ring.core.errorhandling.IErrorHandlingStrategy;
import tenx.common.ring.core.loadbalance.ILoadBalancer;
import tenx.common.ring.core.state.IMasterStateKeeper;
import tenx.common.utils.Snippets;
import tenx.common.utils.TenxUtilities;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;

public abstract class BaseMaster implements IMaster, IRingWatcher, ISysCommandWatcher, IBacklogWatcher
{
	private static final String className = "BaseMaster";
	protected final String MASTER = "master";
	/**
	 * Volatile because callback threads set these flags while the master loop thread polls them
	 * without a lock.
	 */
	protected volatile boolean _inShutdownState = false;
	protected volatile boolean _inPausedState = false;
	protected boolean _isMaster = false;
	/**
	 * Monitor shared by waitForMastership and the mastership callback, which must notify on this
	 * same object to wake the waiter.
	 */
	protected Object _mastership = new Object();
	protected ILoadBalancer _loadBalancer;
	protected IBacklogReader _backlogReader;
	protected IErrorHandlingStrategy _errHandler;
	protected IMasterStateKeeper _stateKeeper;
	protected String _ringId;
	protected final String _instanceId;
	protected final String _appName;
	protected Tracer _tBase;
	protected boolean _bootedup = false;
	protected List<IBootupAction> _bootupActions;
	protected RingBC _bcBase;
	
	public BaseMaster( String appName ) throws Exception
	{
		Snippets.ThrowIfNullOrEmptyString( appName, "appName cannot be null or empty !" );
		_appName = appName; 
		_ringId = AppConfig.getString( RingProperty.COMMON_RING_ID );
		// Must run after _appName is set, because the id is fixed for the life of the instance and
		// is what mastership callbacks compare against.
		_instanceId = generateInstaceId();
		_bootupActions = new ArrayList<IBootupAction>();
		_bcBase = new RingBC( className, _appName );
		_tBase = new Tracer( _appName, className );
	}
	
	/**
	 * Blocks the caller until this instance is master, or throws IllegalStateException if the
	 * state keeper reports it is disconnected after a wait.
	 */
	protected void waitForMastership() throws InterruptedException
	{
		String my_name = "waitForMastership";

		_tBase.debug( my_name, "INSTANCE_ID: " + _instanceId + " waiting for MASTERSHIP......." );
		synchronized( _mastership )
		{
			// The loop re-checks the flag because wait can return on timeout or a spurious wakeup
			// without mastership having been granted.
			while( ! _isMaster )
			{
				_mastership.wait( 1000 * 60 ); //Timed wait instead of waiting indefinitely, so the state keeper connection gets checked
				if( ! _stateKeeper.isConnected() ) //If connection is lost
				{
					throw new IllegalStateException( "STATE KEEPER LOST THE CONNECTION !!!" );
				}
			}
		}
		_tBase.debug( my_name, "Yeah !! got the MASTERSHIP !!!!" );
		_tBase.debug( my_name, "INSTANCE_ID: " + _instanceId + " is the MASTER !!!!" );
	}
	
	protected void pauseIfNeeded() throws InterruptedException
	{
		String my_name = "pauseIfNeeded";
		// Returns at once when not paused, so the loop pays only one volatile read per pass.
		if( _inPausedState )
		{				
			_tBase.debug( my_name, "INSTANCE_ID: " + _instanceId + " going in to PAUSED MODE....." );
			//Send PAUSE event to state keeper
			IContext c = _stateKeeper.getNewContext();
			c.setMaster( _instanceId );
			_stateKeeper.eventResponse( RingEvent.SYS_PAUSE, c );
			_bcBase.masterPaused( _instanceId );
			
			// Polls every 500 ms until a resume command clears the flag; a shutdown command alone
			// does not end this wait.
			while( _inPausedState )
			{
				Thread.sleep( 500 );
			}
			
			_tBase.debug( my_name, "INSTANCE_ID: " + _instanceId + "  RESUMING......" );
			//Send RESUME event to state keeper
			c = _stateKeeper.getNewContext();
			c.setMaster(  _instanceId );
			_stateKeeper.eventResponse( RingEvent.SYS_RESUME, c );
			_bcBase.masterResumed( _instanceId );
		}
	}

       /**
        * Produces "<IPv4 address>_master_<random UUID>", so two masters on the same host still get
        * distinct ids.
        */
       private String generateInstaceId() throws Exception
       {
             String ipAddress = TenxUtilities.getIPv4Address();
   
             return           ipAddress              +
                              "_"                    +
                              MASTER          +
                              "_"                    +
                              UUID.randomUUID().toString();
			}
}
