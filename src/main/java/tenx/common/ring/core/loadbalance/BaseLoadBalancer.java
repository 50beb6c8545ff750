/*
 * Base for load balancers that holds the application name, rejecting a null or empty one at
 * construction.
 */
package tenx.common.ring.core.loadbalance;

import tenx.common.utils.Snippets;

public abstract class BaseLoadBalancer implements ILoadBalancer {

	protected final String _appName ;
	
	public BaseLoadBalancer(String appName) {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName acnnot be null or empty!");
		this._appName = appName;
		
	}
	
}
