/*
 * Picks a backlog reader by type string: master needs only appName, worker also instanceId; any
 * other type throws IllegalArgumentException.
 */
package tenx.common.ring.core.backlogreader;

public class BacklogReaderFactory {
	
	private BacklogReaderFactory() {}
	
	public static IBacklogReader get(String type, String instanceId, String appName) throws Exception {
		
		switch(type) {
		case "zk-master-backlog-reader" : return new ZkMasterBacklogReader(appName);
		case "zk-worker-backlog-reader" : return new ZkWorkerBacklogRedaer(instanceId, appName);
		default : throw new IllegalArgumentException("Unsupported backog type !");
		}
	}

}
