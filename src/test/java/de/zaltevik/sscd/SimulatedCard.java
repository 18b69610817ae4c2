package de.zaltevik.sscd;

import java.io.IOException;
import java.io.InputStream;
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

	public static String get(String key) throws IOException {
		Properties state = new Properties();
		try (InputStream in = Files.newInputStream(FILE)) {
			state.load(in);
		}
		return state.getProperty(key);
	}
}
