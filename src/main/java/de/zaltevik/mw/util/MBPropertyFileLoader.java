/*
 * Loads the OpenCard configuration from the classpath resource mw.properties into one static
 * Properties that all instances share, and records this class under OpenCard.loaderClassName.
 * getProperties loads lazily and wraps a missing file in a RuntimeException, while loadProperties
 * throws the checked exception.
 */
package de.zaltevik.mw.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import opencard.core.util.OpenCardConfigurationProvider;
import opencard.core.util.OpenCardPropertyLoadingException;

/**
 * A simple configuration file loader for properties.
 *
 */
public class MBPropertyFileLoader implements OpenCardConfigurationProvider {

	/**
	 * Static, so once one instance has loaded it, no later instance reads the file again.
	 */
	static Properties properties;

	protected void load(String path) {

		Properties props;

		try (InputStream is = getClass().getClassLoader().getResourceAsStream(path)) {
			props = new Properties();
			// A missing resource or an IOException leaves properties null, which the loop in
			// loadProperties treats as not found.
			if (is == null) {
				return;
			}
			props.load(is);
			// Assigned only after load succeeds, so a read that fails partway never replaces the
			// field.
			properties = props;
			properties.setProperty("OpenCard.loaderClassName", getClass().getName());

		} catch (IOException e) {
			return;
		}
	}

	/**
	 * @see opencard.core.util.OpenCardConfigurationProvider#loadProperties()
	 */
	public void loadProperties() throws OpenCardPropertyLoadingException {
		if (properties == null) {
			String[] pathlist = { "mw.properties" };
			int i = 0;

			while (i < pathlist.length && properties == null) {
				load(pathlist[i]);
				i++;
			}
			if (properties == null) {
				throw new OpenCardPropertyLoadingException("property file not found");
			}
		}
	}

	/**
	 * @see opencard.core.util.OpenCardConfigurationProvider#getProperties()
	 */
	public Properties getProperties() {
		if (properties == null) {
			try {
				loadProperties();
			} catch (OpenCardPropertyLoadingException e) {
				throw new RuntimeException(e);
			}
		}
		return properties;
	}

}
