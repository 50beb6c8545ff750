package tenx.common.utils.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;

/**
 * The settings in ring.properties, found on the classpath. A Java system property of the same name
 * comes first, so a run or a test can change any setting with -Dkey=value.
 */
public class AppConfig {

	private static final String SETTINGS_FILE = "ring.properties";
	private static final CompositeConfiguration _config = load();

	private AppConfig() {}

	private static CompositeConfiguration load() {
		try {
			CompositeConfiguration config = new CompositeConfiguration();
			config.addConfiguration(new SystemConfiguration());
			config.addConfiguration(new PropertiesConfiguration(SETTINGS_FILE));
			return config;
		} catch (ConfigurationException e) {
			throw new IllegalStateException("Unable to read the settings : " + SETTINGS_FILE, e);
		}
	}

	/**
	 * null when the setting is missing.
	 */
	public static String getString(String key) {
		return _config.getString(key);
	}

	public static int getInt(String key) {
		return _config.getInt(key);
	}

	/**
	 * The comma separated values of the setting, in a list the caller may change.
	 */
	public static List<String> getList(String key) {
		return new ArrayList<String>(Arrays.asList(_config.getStringArray(key)));
	}

	public static boolean contains(String key) {
		return _config.containsKey(key);
	}
}
