/*
 * Static factory mapping a type string to a state keeper implementation; "zookeeper" is the only
 * recognized value, and any other string throws IllegalArgumentException.
 */
package tenx.common.ring.core.state;

import tenx.common.ring.core.state.zk.ZKMasterStateKeeper;
import tenx.common.ring.core.state.zk.ZKWorkerStateKeeper;

public class StateKeeperFactory {

	private StateKeeperFactory() {
	};

	public static IMasterStateKeeper getMasterStateKeeper(String masterStateKeeperType, String appName) throws Exception {

		// A switch on a null String throws NullPointerException before the default branch is
		// reached.
		switch (masterStateKeeperType) {
		case "zookeeper":
			return new ZKMasterStateKeeper(appName);
		default:
			throw new IllegalArgumentException("Unsupported state keeper type !");
		}
	}

	public static IWorkerStateKeeper getSlaveStateKeeper(String slaveStateKeeperType, String appName) throws Exception {
		switch (slaveStateKeeperType) {
		case "zookeeper":
			return new ZKWorkerStateKeeper(appName);
		default:
			throw new IllegalArgumentException("Unsupported state keeper type !");
		}
	}

}
