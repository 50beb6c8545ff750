package tenx.common.job;

/**
 * A job that ends its execute() early when stop() is called.
 */
public interface IStoppableJob extends IJob {
	void stop();
}
