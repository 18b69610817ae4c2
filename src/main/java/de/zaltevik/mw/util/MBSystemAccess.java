/*
 * Answers OpenCard's property queries from the static configuration that MBPropertyFileLoader
 * loads, so every lookup reads the same shared Properties.
 */
package de.zaltevik.mw.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import opencard.core.util.SystemAccess;

public class MBSystemAccess extends SystemAccess {

	private final MBPropertyFileLoader pfl = new MBPropertyFileLoader();

	public boolean getBoolean(String key) {
		boolean b = false;
		try {
			// parseBoolean gives true only for "true" in any case, and a missing key yields null
			// and so false.
			b = Boolean.parseBoolean(getProperty(key));
		} catch (IllegalArgumentException e) {
		} catch (NullPointerException e) {
			
		}
		return b;
	}

	public Properties getProperties() {
		return pfl.getProperties();
	}

	public String getProperty(String key) {
		return pfl.getProperties().getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return pfl.getProperties().getProperty(key, defaultValue);
	}

	/**
	 * The fileName is ignored, and the shared configuration is returned for any name.
	 */
	public Properties loadProperties(String fileName) throws FileNotFoundException, IOException {
		return pfl.getProperties();
	}

}
