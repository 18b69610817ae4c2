/*
 * Each test runs Tool.main with the PUK first and the user PIN second, the way the command line
 * passes them, and catches everything it prints to standard output and error. It then checks that
 * text and reads the simulated card's property file to see what the run changed there. The card
 * file is copied fresh from new-card.properties before every test, so tries counters and
 * activation state never carry over from one test to the next.
 */
package de.zaltevik.sscd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zaltevik.mw.util.securechannel.MBSecureChannel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The command-line tool as its user runs it, on the simulated card. Every run is a JVM of its own
 * there, so the secure channel a run leaves open is dropped between runs here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToolTest {

	/**
	 * Card property that a successful activation removes (null) and that a failed one leaves as
	 * "false".
	 */
	private static final String DS_DF = "active.E828BD080FD2504543432D654944/DF01";
	private final PrintStream out = System.out;
	private final PrintStream err = System.err;

	@BeforeEach
	void freshCard() throws Exception {
		SimulatedCard.insert("new-card.properties");
	}

	@AfterEach
	void restore() {
		// Puts back the streams saved when the test instance was made. run calls this too, so
		// assertion messages after a run reach the real console.
		System.setOut(out);
		System.setErr(err);
		MBSecureChannel.getInstance().reset();
	}

	private String run(String... args) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(bos, true);
		System.setOut(capture);
		System.setErr(capture);
		Tool.main(args);
		restore();
		return bos.toString();
	}

	@Test
	@Order(1)
	void activatesANewCardOnceAndThenReportsItActivated() throws Exception {
		String first = run("654321", "123456");
		assertTrue(first.contains("Card not activated!"), first);
		assertTrue(first.contains("SSCD activated. Now fully operational."), first);
		assertEquals(null, SimulatedCard.get(DS_DF));
		assertEquals("123456", SimulatedCard.get("pin.E828BD080FD2504543432D654944.82"));

		// The same arguments again: the card is now activated, so the tool must stop before
		// starting the process.
		String second = run("654321", "123456");
		assertTrue(second.contains("Already activated!"), second);
		assertTrue(!second.contains("Starting process"), second);
	}

	@Test
	@Order(2)
	void aWrongPinOrPukStopsTheActivationWithTheTriesLeft() throws Exception {
		// A wrong PIN with the right PUK lowers only counter .81; .82 stays at 3.
		String wrongPin = run("654321", "111111");
		assertTrue(wrongPin.contains("63C2: Verification failed, 2 tries left"), wrongPin);
		assertTrue(wrongPin.contains("PIN verification failed!"), wrongPin);
		assertEquals("2", SimulatedCard.get("tries.F0496173456363526F6F74.81"));
		assertEquals("3", SimulatedCard.get("tries.F0496173456363526F6F74.82"));

		// A wrong PUK lowers .82 instead, and the card is still not activated.
		String wrongPuk = run("999999", "123456");
		assertTrue(wrongPuk.contains("63C2"), wrongPuk);
		assertTrue(wrongPuk.contains("PUK verification failed!"), wrongPuk);
		assertEquals("2", SimulatedCard.get("tries.F0496173456363526F6F74.82"));
		assertEquals("false", SimulatedCard.get(DS_DF));
	}

	@Test
	@Order(3)
	void checksBothArgumentsBeforeTouchingTheCard() throws Exception {
		// A 5-character PUK and a 21-character PIN are both reported in one run, so every argument
		// is checked before the first error stops the run.
		String shortPuk = run("12345", "123456789012345678901");
		assertTrue(shortPuk.contains("ActivationPin too short/long.") && shortPuk.contains("UserPin too short/long."), shortPuk);
		assertTrue(!shortPuk.contains("Running"), shortPuk);
		assertTrue(run("654321").contains("Use this tool the following way"));
		// The PIN counter is still 3, which proves that neither bad call sent anything to the
		// card.
		assertEquals("3", SimulatedCard.get("tries.F0496173456363526F6F74.81"));
	}

	@Test
	@Order(4)
	void withoutACardThereIsNoConnection() throws Exception {
		// With the file deleted, the simulated reader reports an empty slot.
		SimulatedCard.remove();
		String output = run("654321", "123456");
		assertTrue(output.contains("No card connection found"), output);
	}
}
