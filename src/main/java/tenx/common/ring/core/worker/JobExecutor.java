/*
 * Runs one backlog item's job on a pool thread and reports the result to a watcher: completion,
 * stop, pause or failure. Stop and pause requests come from another thread; they set a volatile
 * flag and then tell the job, and run() reads the flags once execute() returns or throws to choose
 * the callback. The constructor copies the job's id and group id into the shared context, where
 * the worker builds its lookup key.
 */
package tenx.common.ring.core.worker;

import tenx.common.job.IJob;
import tenx.common.job.IResumableJob;
import tenx.common.job.IStoppableJob;
import tenx.common.ring.common.IBacklogItem;
import tenx.common.ring.common.RingBC;
import tenx.common.ring.core.IBacklogWatcher;
import tenx.common.ring.core.IContext;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

public class JobExecutor extends Thread {
	private static final String _className="JobExecutor";
	private IBacklogWatcher _backlogWatcher;
	private IContext _context;
	private String _backlogId;
	private String _worker;
	private final String _appName;
	private Tracer _t;
	private RingBC _bc;
	/**
	 * Taken from the backlog item in the constructor; stop and pause only act when it implements
	 * the matching job interface.
	 */
	IJob _job;
	/**
	 * Set by stopJob or pauseJob from another thread, before the job is told, and read in run()
	 * after execute() returns, to choose the callback.
	 */
	volatile boolean _stopped=false;
	volatile boolean _paused=false;
	
	
	/**
	 * Throws if the context is null or the app name is null or empty; the context must already
	 * carry the backlog item, id and worker.
	 */
	public JobExecutor(IContext context,String appName) throws Exception{
		Snippets.ThrowIfNull(context, "context cannot be null !");
		_context=context;
		this._backlogId=context.getBacklogItemId();
		this._worker=context.getWorker();
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		this._appName=appName;
		IBacklogItem backlog=this._context.getBacklogItem();
		_job = backlog.getJob();
		// The worker builds its _jobExes key from these two ids when it files, drops or stops this
		// executor.
		_context.setjobId(this._job.getId());
		_context.setGroupId(this._job.getGroupId());
		_t=new Tracer(_appName, _className);
		_bc=new RingBC("JobExecutor",_appName );
	
	}
	
	
	public JobExecutor registerCallBacks(IBacklogWatcher backlogWatcher){
		Snippets.ThrowIfNull(backlogWatcher, "backlogWatcher cannot be null ! ");
		this._backlogWatcher=backlogWatcher;
		return this;
	} 
	
	public String getJobInstanceId(){
		return _backlogId;
	}
	
	public IJob getJob(){
		return _job;
	}
	

	public boolean isStoppable(){
		if(_job instanceof IStoppableJob){
			return true;
		}
		return false;
	}
	
	/**
	 * Does nothing for a job that cannot be stopped; stopJobs and stopJob check isStoppable first
	 * and handle that case themselves.
	 */
	public void stopJob(){
		if(isStoppable()){
			_stopped=true;
			((IStoppableJob)_job).stop();
		}
	}
	
	public boolean isResumable(){
		if(_job instanceof IResumableJob){
			return true;
		}
		return false;
	}
	
	public void pauseJob(){
		if(isResumable()){
			_paused=true;
			((IResumableJob)_job).pause();
		}
	}
	/**
	 * A stop outranks a pause, and both outrank completion; after a failure, a stopped job still
	 * reports onStop, while any other failure goes to onError for retry.
	 */
	@Override
	public void run(){
		final String my_name="run";
		
		try{
			
			
			// The thread id recorded is the pool thread running this executor, not the thread of
			// this Thread object.
			_bc.backlogRunning(_backlogId, _worker, Thread.currentThread().getId());
			_t.debug(my_name, "Backlog : " + _backlogId + " is marked as Running !");
			_job.execute();
			_bc.backlogCompleted(_backlogId, _worker);
			// Completion is reported before the callback is chosen, so a stopped or paused job is
			// reported as completed too.
			if(_backlogWatcher !=null){
				if(_stopped){
					_backlogWatcher.onStop(_context);
				}
				else if(_paused){
					_backlogWatcher.onPause(_context);
				}
				else{
				_backlogWatcher.onComplete(_context);
				}
			}
			_t.debug(my_name, "Backlog : " + _backlogId + " is marked as Completed !");
		}
		catch(Exception e){
			_t.error(my_name, e);
			// Exceptions thrown by the callbacks are logged here and go no further, so the pool
			// thread ends normally.
			try{
				_bc.backlogFailed(_backlogId, _worker, e);
				if(_backlogWatcher !=null){
					if(_stopped){
						_backlogWatcher.onStop(_context);
						}
					else{
					_backlogWatcher.onError(_context);
					}
				}
				
				
			}
			catch(Exception ex){
				_t.error(my_name, ex);
			}
		}
		catch(Error e){
			_t.error(my_name, "CAUGHT AN ERROR !!!!!!");
			_t.error(my_name, e.toString());
			_t.error(my_name, e.getMessage());
			
			// Errors take the same path as exceptions, but only their string form is passed when
			// reporting the failure.
			try{
				_bc.backlogFailed(_backlogId, _worker, e.toString());
				if(_backlogWatcher !=null){
					if(_stopped){
						_backlogWatcher.onStop(_context);
						}
					else{
					_backlogWatcher.onError(_context);
					}
				}
			}
			catch(Exception ex){
				_t.error(my_name, ex);
				
			}
			
			
		}
	}
	
}
