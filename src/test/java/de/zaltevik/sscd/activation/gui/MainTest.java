/*
 * Each test starts the JavaFX application through TestFX, with the language forced by setting a
 * private static field of Main before launch. The robot then types and clicks in the window, and
 * the test reads the log text area and the simulated card's properties. Card insertion and removal
 * take effect only after the event generator's polling thread notices them, so those checks wait
 * on the log instead of asserting at once. After each test the stages are cleaned up, unless the
 * program has exited, and the secure channel singleton is reset.
 */
package de.zaltevik.sscd.activation.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zaltevik.mw.util.securechannel.MBSecureChannel;
import de.zaltevik.sscd.SimulatedCard;
import de.zaltevik.sscd.ToolEventConstants;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The activation window as its user works it, on the simulated card, headless.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest extends FxRobot {

	/**
	 * Counter .81 is the one a wrong PIN lowers; DS_DF is removed by a successful activation and
	 * stays "false" otherwise.
	 */
	private static final String PIN_TRIES = "tries.F0496173456363526F6F74.81";
	private static final String DS_DF = "active.E828BD080FD2504543432D654944/DF01";

	private Stage stage;
	/**
	 * Set only by closeEndsTheProgram. Once the FX platform is gone, cleanupStages would wait for
	 * a thread that no longer runs.
	 */
	private boolean exited = false;

	/**
	 * The field is set before setupApplication, so each new Main comes up in that language; test 1
	 * relies on this to start three languages in a row. waitForFxEvents lets startup finish before
	 * any lookup.
	 */
	private void start(String localeOverride) throws Exception {
		Field locale = Main.class.getDeclaredField("localeOverride");
		locale.setAccessible(true);
		locale.set(null, localeOverride);
		stage = FxToolkit.registerPrimaryStage();
		FxToolkit.setupApplication(Main::new);
		WaitForAsyncUtils.waitForFxEvents();
	}

	@AfterEach
	void stop() throws Exception {
		if (!exited)
			FxToolkit.cleanupStages();
		MBSecureChannel.getInstance().reset();
	}

	private String log() {
		return lookup("#logarea").queryAs(TextArea.class).getText();
	}

	/**
	 * True only when both fields are disabled, so assertFalse on it means that at least one field
	 * is enabled.
	 */
	private boolean fieldsDisabled() {
		return lookup("#pinPwField").queryAs(PasswordField.class).isDisabled() && lookup("#pukPwField").queryAs(PasswordField.class).isDisabled();
	}

	/**
	 * Polls the log until it holds text and throws after 10 seconds. Card events and background
	 * activation reach the log later than the action that caused them.
	 */
	private void waitForLog(String text) throws Exception {
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> log().contains(text));
	}

	/**
	 * Ctrl+A selects any earlier input, so the typed value replaces it; test 3 depends on this
	 * when its second call overwrites 12345.
	 */
	private void activate(String puk, String pin) {
		clickOn("#pukPwField").push(KeyCode.CONTROL, KeyCode.A).write(puk);
		clickOn("#pinPwField").push(KeyCode.CONTROL, KeyCode.A).write(pin);
		clickOn("#activationButton");
	}

	@Test
	@Order(1)
	void startsInTheChosenLanguageWithIconAndStylesheet() throws Exception {
		SimulatedCard.insert("new-card.properties");
		// Each row gives a locale, the window title expected for it, and the text of a node that
		// must appear, namely the activation button's label.
		String[][] languages = { { "de_DE", "SSCD-Aktivierung", "Aktivieren" }, { "sr_Latn_ME", "SSCD aktivacija", "Aktiviraj" }, { "en_US", "SSCD Activation", "Activate" } };
		for (String[] language : languages) {
			start(language[0]);
			assertEquals(language[1], stage.getTitle());
			assertTrue(lookup(language[2]).tryQuery().isPresent(), language[0]);
			assertFalse(stage.getIcons().isEmpty());
			assertTrue(stage.getScene().getRoot().getStylesheets().get(0).endsWith("/de/zaltevik/sscd/activation/gui/application.css"));
			// The stages are cleared so that the next start gets a fresh window.
			FxToolkit.cleanupStages();
		}
	}

	@Test
	@Order(2)
	void reportsTheCardAsItComesAndGoes() throws Exception {
		SimulatedCard.insert("new-card.properties");
		start("en_US");
		assertTrue(log().contains("Card found."), log());
		assertTrue(log().contains("not activated yet"), log());
		assertFalse(fieldsDisabled());

		// Deleting the file takes the card out under the running window.
		SimulatedCard.remove();
		waitForLog("No card found.");
		assertTrue(fieldsDisabled());

		// After reinsertion the log no longer holds "No card found.", which shows that the window
		// replaces its log text on a card change instead of appending to it.
		SimulatedCard.insert("new-card.properties");
		// Without the DS_DF key the card reads as activated, the same state that ToolTest finds
		// after a successful run.
		SimulatedCard.set(DS_DF, null);
		waitForLog("already activated");
		assertFalse(log().contains("No card found."), log());
		assertTrue(fieldsDisabled());
	}

	@Test
	@Order(3)
	void activatesWithPukAndPinOfSixCharacters() throws Exception {
		SimulatedCard.insert("new-card.properties");
		start("en_US");
		// A PUK of 5 and a PIN of 7 characters are each rejected, and the PIN counter stays at 3
		// because nothing reached the card.
		activate("12345", "1234567");
		assertTrue(log().contains("The PUK must have 6 characters."), log());
		assertTrue(log().contains("The PIN must have 6 characters."), log());
		assertEquals("3", SimulatedCard.get(PIN_TRIES));

		// Activation runs in the background, so the test waits for its last log line.
		activate("654321", "123456");
		waitForLog("Activation finished.");
		assertTrue(log().contains("Activation started ..."), log());
		assertEquals(null, SimulatedCard.get(DS_DF));
		assertTrue(fieldsDisabled());
	}

	@Test
	@Order(4)
	void aWrongPinShowsTheTriesLeftOrThatItIsBlocked() throws Exception {
		SimulatedCard.insert("new-card.properties");
		start("en_US");
		activate("654321", "111111");
		waitForLog("PIN verification failed. Tries left: 2");
		assertTrue(log().contains("Activation failed."), log());
		assertTrue(fieldsDisabled());
		// The window is closed and the counter forced to 0, so the restarted window finds the PIN
		// already blocked.
		FxToolkit.cleanupStages();

		SimulatedCard.set(PIN_TRIES, "0");
		start("en_US");
		activate("654321", "123456");
		waitForLog("PIN verification failed. Blocked.");
		assertEquals("false", SimulatedCard.get(DS_DF));
	}

	@Test
	@Order(4)
	void aFailedVerificationWithoutStatusWordIsShown() throws Exception {
		SimulatedCard.insert("new-card.properties");
		FXMLLoader loader = new FXMLLoader(Main.class.getResource("eGovToolGUIScene.fxml"), ResourceBundle.getBundle("bundles/SSCD", Locale.ENGLISH));
		// The scene is loaded without Main, and the FXML is built on the FX thread; get() waits
		// for it to finish.
		Parent root = WaitForAsyncUtils.asyncFx(() -> loader.<Parent>load()).get();
		// The third argument is null, so no status word is given. The expected text is not a
		// substring of the message passed, so the logged line must come from the controller's own
		// wording.
		interact(() -> loader.<Controller>getController().eventOccured(ToolEventConstants.SSCD_PIN_VERIFICATION_FAILED, "PIN verification failed!.", null));
		assertTrue(((TextArea) root.lookup("#logarea")).getText().contains("PIN verification failed."));
	}

	@Test
	@Order(5)
	void showsPinAndPukInATooltip() throws Exception {
		SimulatedCard.insert("new-card.properties");
		start("en_US");
		// No Ctrl+A is needed here, because both fields are empty at start.
		clickOn("#pukPwField").write("654321");
		clickOn("#pinPwField").write("123456");
		clickOn("#showPinButton");
		assertTrue(tooltipShowing("123456"));
		// the tooltip hides on the next click, which it takes for itself, or on escape
		type(KeyCode.ESCAPE);
		clickOn("#showPukButton");
		assertTrue(tooltipShowing("654321"));
	}

	/**
	 * A Tooltip is a popup window, so a visible tooltip appears in Window.getWindows.
	 */
	private boolean tooltipShowing(String text) {
		return Window.getWindows().stream().anyMatch(w -> w instanceof Tooltip && w.isShowing() && text.equals(((Tooltip) w).getText()));
	}

	@Test
	@Order(6)
	void aboutOpensModalOverTheWindowAndClosesWithItsButton() throws Exception {
		SimulatedCard.insert("new-card.properties");
		start("en_US");
		clickOn("Help").clickOn("About");
		// The About dialog is the only other stage showing at this point.
		Stage about = (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && w != stage && w.isShowing()).findFirst().get();
		assertSame(stage, about.getOwner());
		assertEquals(Modality.WINDOW_MODAL, about.getModality());
		// The lookup is narrowed to the dialog's window so that the click hits that dialog's close
		// button.
		clickOn(lookup("#closeButton").match(n -> n.getScene().getWindow() == about).queryButton());
		WaitForAsyncUtils.waitForFxEvents();
		assertFalse(about.isShowing());
	}

	@Test
	@Order(7)
	void closeEndsTheProgram() throws Exception {
		SimulatedCard.insert("new-card.properties");
		start("en_US");
		// The first item of the first menu is taken from the menu bar, because a MenuItem is not a
		// scene node the robot can look up.
		MenuItem close = lookup(".menu-bar").queryAs(MenuBar.class).getMenus().get(0).getItems().get(0);
		assertEquals("Close", close.getText());
		// fired without the robot, which waits for an FX thread that is then gone
		exited = true;
		Platform.runLater(close::fire);
		// The sleep gives the close time to take effect. Then a countdown posted to the FX thread
		// that is still not run after 2 seconds shows that the thread has stopped.
		Thread.sleep(500);
		CountDownLatch ran = new CountDownLatch(1);
		Platform.runLater(ran::countDown);
		assertFalse(ran.await(2, TimeUnit.SECONDS));
	}
}
