package tenx.common.ring.core.state;

/**
 * Used by a master to take over state left behind by a previous or crashed master.
 */
public interface IRecoverable {

	/**
	 * Loads master state or previous state to the current instance. Can be called multiple
	 * times. Subsequent calls should just return.
	 *
	 * @throws Exception
	 */
	public void loadMasterState() throws Exception ;

	/**
	 * After a given master's crash, this API moves all the items assigned to this master from
	 * assigned to unassgned location.
	 * @throws Exception
	 */
	public void recoverBacklogs(String masterName) throws Exception;

}
