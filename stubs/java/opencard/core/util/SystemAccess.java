// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * The one place OpenCard reads its configuration from; the program installs its own before
 * SmartCard.start.
 */
public abstract class SystemAccess {

	private static SystemAccess systemAccess;

	public static void setSystemAccess(SystemAccess access) {
		systemAccess = access;
	}

	public static SystemAccess getSystemAccess() {
		return systemAccess;
	}

	public abstract boolean getBoolean(String key);

	public abstract Properties getProperties();

	public abstract String getProperty(String key);

	public abstract String getProperty(String key, String def);

	public abstract Properties loadProperties(String filename) throws FileNotFoundException, IOException;
}
