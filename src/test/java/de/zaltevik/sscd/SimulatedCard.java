package de.zaltevik.sscd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.util.SystemAccess;

/**
 * The card in the tests' simulated reader (src/test/resources/mw.properties): inserted as a fresh
 * copy of a template in stubs/card, removed by deleting it.
 */
public class SimulatedCard {

	/**
	 * The card's whole state lives in this one file; get and set read or rewrite all of it on
	 * every call, and it exists only while a card is inserted.
	 */
	public static final Path FILE = Paths.get("target/test-card.properties");

	public static void insert(String template) throws IOException {
		// Replacing an existing file means an insert over a card still present gives a fresh copy
		// and drops every earlier set.
		Files.copy(Paths.get("stubs/card", template), FILE, StandardCopyOption.REPLACE_EXISTING);
	}

	public static void remove() throws IOException {
		Files.deleteIfExists(FILE);
	}

	/**
	 * The inserted card as a program takes it: OpenCard started with the program's configuration,
	 * the card of the insertion event, reset.
	 */
	public static SmartCard smartCard(SystemAccess access) throws Exception {
		// This is set first, so that the start below runs with the program's configuration.
		SystemAccess.setSystemAccess(access);
		// OpenCard is started once; later calls use the running one.
		if (!SmartCard.isStarted())
			SmartCard.start();
		// This is an array so the listener can assign to it; it stays null when no card is
		// present.
		CardTerminalEvent[] inserted = new CardTerminalEvent[1];
		// The listener is called within this call, so inserted[0] is filled once it returns.
		EventGenerator.getGenerator().createEventsForPresentCards(new CTListener() {
			public void cardInserted(CardTerminalEvent ev) {
				inserted[0] = ev;
			}

			public void cardRemoved(CardTerminalEvent ev) {
			}
		});
		SmartCard sc = SmartCard.getSmartCard(inserted[0], new CardRequest(CardRequest.ANYCARD, null, null));
		// The reset clears the channel's state, so nothing selected earlier is taken as still
		// selected.
		sc.reset(true);
		return sc;
	}

	private static Properties state() throws IOException {
		Properties state = new Properties();
		try (InputStream in = Files.newInputStream(FILE)) {
			state.load(in);
		}
		return state;
	}

	public static String get(String key) throws IOException {
		// This gives null for a key the card lacks, and throws when no card is inserted.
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
