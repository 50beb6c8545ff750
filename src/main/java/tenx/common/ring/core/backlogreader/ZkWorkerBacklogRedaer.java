/*
 * Per-instance reader: each worker instance reads its own backlog at /<ring
 * id>/worker-backlogs/<instanceId>, buffered by the worker buffer-size property.
 */
package tenx.common.ring.core.backlogreader;

import tenx.common.ring.common.RingProperty;
import tenx.common.ring.core.PriortizedBacklog;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;

public class ZkWorkerBacklogRedaer extends ZkBacklogReader {

	public ZkWorkerBacklogRedaer(String instanceId, String appName) throws Exception {
		super(appName);
		
		// Checked before the path is built, so a blank id never yields a path ending at
		// worker-backlogs/.
		Snippets.ThrowIfNullOrEmptyString(instanceId, "instanceId cannot be null or empty !");
		
        //Backlog path for zk
        String backlogsNodePath = new StringBuilder()
                .append("/")
                .append(AppConfig.getString(RingProperty.COMMON_RING_ID)).append("/")
                .append("worker-backlogs").append("/")
                .append(instanceId).toString(); 
        
        this._backlogsPath = backlogsNodePath;
        
        // A non-integer property makes parseInt throw NumberFormatException, failing construction.
        int bufferSize = Integer.parseInt(AppConfig.getString
                (RingProperty.COMMON_RING_WORKER_BACKLOG_BUFFER_SIZE).toString());
        
        this._backlogGate = new PriortizedBacklog(_backlogsPath, bufferSize, appName);
	}
}
