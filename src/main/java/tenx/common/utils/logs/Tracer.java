package tenx.common.utils.logs;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes log lines through log4j 2, one logger per application and class, each line led by the
 * name of the method that wrote it.
 */
public class Tracer {

	private final Logger _logger;

	public Tracer(String appName, String className) {
		_logger = LogManager.getLogger(appName + "." + className);
	}

	public void debug(String method, String message) {
		_logger.debug("[{}] {}", method, message);
	}

	public void info(String method, String message) {
		_logger.info("[{}] {}", method, message);
	}

	public void warn(String method, String message) {
		_logger.warn("[{}] {}", method, message);
	}

	public void warn(String method, Throwable e) {
		_logger.warn("[" + method + "]", e);
	}

	public void error(String method, String message) {
		_logger.error("[{}] {}", method, message);
	}

	public void error(String method, Throwable e) {
		_logger.error("[" + method + "]", e);
	}
}
