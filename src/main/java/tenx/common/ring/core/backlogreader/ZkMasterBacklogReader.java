/*
 * Master-side reader: its backlog sits at /<ring id>/backlogs, one path for the whole ring,
 * buffered by the master buffer-size property.
 */
package tenx.common.ring.core.backlogreader;

import tenx.common.ring.common.RingProperty;
import tenx.common.ring.core.PriortizedBacklog;
import tenx.common.utils.config.AppConfig;

public class ZkMasterBacklogReader  extends ZkBacklogReader {


    public ZkMasterBacklogReader(String appName) throws Exception {
        super(appName);
        
        //Backlog path for zk
        String backlogsNodePath = new StringBuilder()
                .append("/")
                .append(AppConfig.getString(RingProperty.COMMON_RING_ID)).append("/")
                .append("backlogs").toString(); 
        
        this._backlogsPath = backlogsNodePath;
        
        // The property must hold a decimal integer; otherwise parseInt throws
        // NumberFormatException and construction fails.
        int bufferSize = Integer.parseInt(AppConfig.getString
                (RingProperty.COMMON_RING_MASTER_BACKLOG_BUFFER_SIZE).toString());
        
        this._backlogGate = new PriortizedBacklog(_backlogsPath, bufferSize, appName);
        
    }

}
