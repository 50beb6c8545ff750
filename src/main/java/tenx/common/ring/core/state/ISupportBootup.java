package tenx.common.ring.core.state;

import java.util.List;

public interface ISupportBootup {
	

    /**
     * When master starts, it gets all the existing master names from ring before declaring itself 
     * as a master. The list returned will contain dead master names as well as live master names.
     * As part of cleaning process, master marks itself provided names for cleanup (assuming they
     * are dead by checking cross reference of ring master list).
     * @param names
     */
	public void markForCleanup(List<String> names);
	
	/**
	 * Marks the end of the bootup phase that markForCleanup belongs to.
	 */
	public void bootupCompleted() throws Exception;
	
}
