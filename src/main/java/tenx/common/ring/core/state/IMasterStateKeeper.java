/*
 * Master state keeper contract combining ring membership, recovery, bootup support and worker-slot
 * access, plus backlog operations that each take an IContext describing the item: watch, assign,
 * read, unassign and delete.
 */
package tenx.common.ring.core.state;

import tenx.common.ring.core.IContext;
import tenx.common.ring.core.master.IMaster;

public interface IMasterStateKeeper extends IStateKeeper, IRecoverable, ISupportBootup , IConnectWorker {

	public void registerCallbacks(IMaster master) ;

	public boolean isConnected();
	
	public void watchBacklog(IContext context)
			throws Exception ;

	public void assignBacklog(IContext context) throws Exception ;

	public String readBacklog(IContext context)
			throws Exception ;

	public void unassignBacklog(IContext context) throws Exception;

	public void deleteBacklog(IContext context) throws Exception ;
}
