package de.zaltevik.sscd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * The card in the tests' simulated reader (src/test/resources/mw.properties): inserted as a fresh
 * copy of a template in stubs/card, removed by deleting it.
 */
public class SimulatedCard {

	public static final Path FILE = Paths.get("target/test-card.properties");

	public static void insert(String template) throws IOException {
		Files.copy(Paths.get("stubs/card", template), FILE, StandardCopyOption.REPLACE_EXISTING);
	}

	public static void remove() throws IOException {
		Files.deleteIfExists(FILE);
	}

	private static Properties state() throws IOException {
		Properties state = new Properties();
		try (InputStream in = Files.newInputStream(FILE)) {
			state.load(in);
		}
		return state;
	}

	public static String get(String key) throws IOException {
		return state().getProperty(key);
	}

	/**
	 * Changes the inserted card's state; a null value takes the key out.
	 */
	public static void set(String key, String value) throws IOException {
		Properties state = state();
		if (value == null)
			state.remove(key);
		else
			state.setProperty(key, value);
		try (OutputStream out = Files.newOutputStream(FILE)) {
			state.store(out, null);
		}
	}
}
