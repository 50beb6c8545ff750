package tenx.common.ring.common;

/**
 * An action the master runs once, when it first takes mastership of a ring.
 */
public interface IBootupAction {
	String getName();
	void doAction() throws Exception;
}
