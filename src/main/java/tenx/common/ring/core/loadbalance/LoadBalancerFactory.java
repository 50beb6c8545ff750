/*
 * Maps a load balancer type string to an instance; only simpleloadbalancer is known, anything else
 * throws IllegalArgumentException.
 */
package tenx.common.ring.core.loadbalance;

public class LoadBalancerFactory {
	
	private LoadBalancerFactory() {}
	
	public static ILoadBalancer get(String type, String appName) throws Exception {
		
		switch(type) {
		case "simpleloadbalancer" : return new SimpleLoadBalancer(appName);
		default : throw new IllegalArgumentException("Unsupported load balancer type !");
		}
	}
}
