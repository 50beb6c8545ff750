/*
 * Holds the event-to-callback tables shared by master and worker state keepers. addCallBack fills
 * two parallel maps keyed by RingEvent, executeCallback looks up and runs the stored handler, and
 * rewatch returns the flag stored with it. Registering the same event again replaces both entries.
 * The ring id is read from configuration before the constructor body checks it.
 */
package tenx.common.ring.core.state;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.zookeeper.KeeperException;

import tenx.common.ring.common.RingEvent;
import tenx.common.ring.common.RingProperty;
import tenx.common.ring.core.IContext;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;

public abstract class BaseStateKeeper {

	protected final String _appName;
	/**
	 * Field initializers run before the constructor body, so the non-empty check there sees this
	 * configured value.
	 */
	protected String _ringId = AppConfig.getString(RingProperty.COMMON_RING_ID);
	protected String _instanceId;

	protected HashMap<RingEvent, IConsumer<IContext>> _callbacks;
	protected HashMap<RingEvent, Boolean> _callbacksAndResetWatch;

	public BaseStateKeeper(String appName) {
		super();

		Snippets.ThrowIfNullOrEmptyString(_ringId, "ring id cannot be null or empty !");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");

		_appName = appName;
		_callbacks = new HashMap<>();
		_callbacksAndResetWatch = new HashMap<>();
	}

	protected void addCallBack(RingEvent state, IConsumer<IContext> consumer, boolean resetWatch) {
		_callbacks.put(state, consumer);
		_callbacksAndResetWatch.put(state, resetWatch);
	}

	protected void executeCallback(RingEvent state, IContext context) {
		IConsumer<IContext> consumer = _callbacks.get(state);
		// An event with no registered callback fails here instead of being ignored.
		Snippets.ThrowIfNull(consumer, "Callback is not added for the state : " + state.name());
		consumer.execute(context);
	}

	protected boolean rewatch(RingEvent state) {
		if (state != null) {
			// For an event never passed to addCallBack, get returns null and booleanValue throws
			// NullPointerException; only a null event yields false.
			return _callbacksAndResetWatch.get(state).booleanValue();
		}
		return false;
	}

	protected abstract void initialize()
			throws KeeperException, IOException, InterruptedException, ConfigurationException, Exception;

	@FunctionalInterface
	protected interface IConsumer<T> {
		/**
		 * Single-method handler taking the context, so watcher methods can be registered as method
		 * references.
		 */
		public void execute(T t);
	}
}
