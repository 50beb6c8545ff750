/*
 * Fluent contract for a ring master: each setter and addBootupAction return the master for
 * chaining, and start() runs the master until shutdown or failure, so all collaborators must be
 * set before it is called.
 */
package tenx.common.ring.core.master;

import tenx.common.ring.common.IBootupAction;
import tenx.common.ring.core.backlogreader.IBacklogReader;
import tenx.common.ring.core.errorhandling.IErrorHandlingStrategy;
import tenx.common.ring.core.loadbalance.ILoadBalancer;
import tenx.common.ring.core.state.IMasterStateKeeper;

public interface IMaster
{
	IMaster setBacklogReader( IBacklogReader reader );
	IMaster setLoadBalancer( ILoadBalancer loadBalancer );
	IMaster setStateKeeper( IMasterStateKeeper stateKeeper );
	IMaster setErrorHandlingStrategy( IErrorHandlingStrategy errorHandllingStrategy );
	IMaster addBootupAction( IBootupAction action );
	String getInstnaceId();
	void start() throws InterruptedException, Exception;
}
