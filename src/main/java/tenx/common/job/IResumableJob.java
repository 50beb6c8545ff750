package tenx.common.job;

/**
 * A job that ends its execute() early when pause() is called and runs again later.
 */
public interface IResumableJob extends IJob {
	void pause();
}
