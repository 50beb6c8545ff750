package tenx.common.job;

/**
 * A job that backlog items name by its class. The class needs a public constructor that takes the
 * job id, the group id and the job data, all strings; the worker runs execute() on its pool.
 */
public interface IJob {
	String getId();
	String getGroupId();
	void execute() throws Exception;
}
