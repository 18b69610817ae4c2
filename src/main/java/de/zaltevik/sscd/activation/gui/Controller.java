/*
 * Drives the main activation window. It creates a Tool with itself as listener, receives card and
 * activation events through eventOccured, and reflects them by locking or unlocking the PIN/PUK
 * inputs and appending localized messages to the log area. The PIN and PUK go from the password
 * fields through length checks in activateSscd to the tool's activate call. All message text comes
 * from the bundle handed to initialize, so initialize must run before any event or button action.
 * The about button opens a popup, owned by the main stage when Main has registered itself.
 */
package de.zaltevik.sscd.activation.gui;

import de.zaltevik.mw.sscd.ifc.SscdException;
import de.zaltevik.sscd.Tool;
import de.zaltevik.sscd.ToolEventConstants;
import de.zaltevik.sscd.ToolEventListener;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import opencard.core.terminal.CardTerminalException;

public class Controller extends AbstractController implements Initializable, ToolEventListener{
	
	/**
	 * Created in initialize with this controller as its event listener; null until then.
	 */
	Tool activationTool = null;
	
	private boolean hasSSCD;
	
	private Tooltip pinTooltip;
	private Tooltip pukTooltip;
	
    @FXML
    private MenuItem closeButton;
    
    @FXML // label for the card status
    private Label GIDScardStatusLabel;

    @FXML
    private Button activationButton;

    @FXML
    private PasswordField pinPwField;

    @FXML
    private PasswordField pukPwField;

    @FXML
    private TextArea logarea;
    
    @FXML
    private Label pinLabel;
    
    @FXML
    private Label pukLabel;
    
    @FXML
    private AnchorPane anchorPane;
    
    ResourceBundle bundle;
	
    
    /**
     * Lookup table from a 4-bit value to its uppercase hex digit.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Turns each byte into two hex digits, high nibble first, so the result is twice the array
     * length; for example bytes 0x0A and 0xFF give "0AFF", and an empty array gives an empty
     * string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF undoes sign extension, so a byte of -1 becomes 255 and both table
            // indexes stay within 0 to 15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    /**
     * closes the application
     */
    @FXML
    private void closeButtonAction(){
    	Platform.exit();
    }
    
    /**
     * opens an about window
     */
    @FXML
	private void aboutButtonAction(){
    	
    	// Main sets the default locale to the chosen language before loading the main window, so
    	// reading the default here gives the about window the same language.
    	Locale locale = Locale.getDefault();
    	ResourceBundle bundle = ResourceBundle.getBundle("bundles/SSCD", locale);
    	URL fxmlURL = this.getClass().getResource("/de/zaltevik/sscd/activation/gui/about.fxml");
    	
    	FXMLLoader loader = new FXMLLoader(fxmlURL, bundle);
    	// The controller is supplied here instead of being created by the loader, so about.fxml
    	// must not name a controller of its own; keeping the reference lets the stage be passed in
    	// after loading.
    	AboutController aboutController = new AboutController();
    	loader.setController(aboutController);
    	
    	try {
			Parent layout = loader.load();
			Scene scene = new Scene(layout);
			Stage popupStage = new Stage();
			aboutController.setStage(popupStage);
			
			// Without Main the popup has no owner, so window modality blocks no other window.
			if (main != null){
				popupStage.initOwner(main.getPrimaryStage());
			}
			
			popupStage.setResizable(false);
			// Modality can only be set before the stage is first shown, hence before showAndWait.
			popupStage.initModality(Modality.WINDOW_MODAL);
			popupStage.setScene(scene);
			// Blocks this handler until the about window is closed.
			popupStage.showAndWait();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    @Override
	public void initialize(URL location, ResourceBundle resources) {
    	// Kept for all later message lookups; every handler that logs text depends on this being
    	// set.
    	bundle = resources;
		// Controls start locked and cleared; only the SSCD_AVAILABLE, SSCD_STATUS_DEACTIVATED and
		// SSCD_PROCESS_FAILED events unlock them.
		disableUI(true);
		activationTool = new Tool(this, false);
	}
	
    /**
     * Writes the card status in the GUI 
     * @param cardAvailable
     */
    private void showCardStatus(boolean cardAvailable) {
    	// Posted as a later FX task, so the status line lands after anything the current event
    	// handler appends. The not-found message is appended with clearOnNext set, so the next log
    	// entry replaces the whole log.
    	Platform.runLater(new Runnable() {  
            public void run() {
            	if(cardAvailable)
            		appendToLogView(bundle.getString("sscd.gui.card.found"));
            	else
            		appendToLogView(bundle.getString("sscd.gui.card.notfound"), true);
            }
		});
	}
    
	@FXML
	private void showPin() {
			// A new tooltip is made on each call; auto hide removes it once it loses focus.
			pinTooltip = new Tooltip(); 
			pinTooltip.setAutoHide(true);
			pinTooltip.setMinWidth(50);
			
			Stage stage = (Stage) anchorPane.getScene().getWindow();
			
			// The field's bottom right corner in scene coordinates; adding the scene's offset in
			// the window and the window's screen position turns it into screen coordinates, so the
			// tooltip appears just below and to the right of the field.
			Point2D p = pinPwField.localToScene(pinPwField.getBoundsInLocal().getMaxX(), 
					pinPwField.getBoundsInLocal().getMaxY());
		
			// Shows the entered PIN in clear text.
			pinTooltip.setText(pinPwField.getText());
			pinTooltip.show(pinPwField, 
				p.getX() + stage.getScene().getX() + stage.getX(),
				p.getY() + stage.getScene().getY() + stage.getY());
		
	}

	@FXML
	private void showPuk() {
			
			pukTooltip = new Tooltip();
			pukTooltip.setAutoHide(true);
			pukTooltip.setMinWidth(50);
			
			Stage stage = (Stage) anchorPane.getScene().getWindow();
			
			// Same placement as in showPin, using the PUK field's bottom right corner.
			Point2D p = pukPwField.localToScene(pukPwField.getBoundsInLocal().getMaxX(), pukPwField.getBoundsInLocal().getMaxY());
			pukTooltip.setText(pukPwField.getText()); 
			pukTooltip.show(pukPwField, 
				p.getX() + stage.getScene().getX() + stage.getX(),
				p.getY() + stage.getScene().getY() + stage.getY());	
	}
	
	@FXML
	private void activateSscd() {
		try {
			String puk = pukPwField.getText();
			String pin = pinPwField.getText();
			boolean checksOk = true;
			
			// Both lengths are checked before deciding, so every problem is logged at once; for
			// example a 5-character PUK and a 7-character PIN log two messages and the tool is not
			// called.
			if(puk.length() != 6) {
				checksOk = false;
				appendToLogView(bundle.getString("sscd.gui.verification.puk.wronglength"));
			}
			if(pin.length() != 6) {
				checksOk = false;
				appendToLogView(bundle.getString("sscd.gui.verification.pin.wronglength"));
			}
			if(checksOk)
				activationTool.activate(puk, pin);
		} catch (CardTerminalException e){
			// Only terminal errors add the exception's detail to the message; SscdException logs
			// the generic text alone.
			appendToLogView(bundle.getString("sscd.gui.activationfailed")+e.getLocalizedMessage());
			e.printStackTrace();
		} catch (SscdException ex) {
			appendToLogView(bundle.getString("sscd.gui.activationfailed"));
			ex.printStackTrace();
		}
	}
	
	private void clearFields(){
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				logarea.setText("");
			}
		});
	}
	
	private boolean clearOnNext = false;
	private void appendToLogView(String input){
		appendToLogView(input, false);
	}
	
	/**
	 * A true flag marks this entry as temporary: the next append, whatever its own flag, clears
	 * the log before writing. Each entry is preceded by a line separator, so the log starts with
	 * an empty line.
	 */
	private void appendToLogView(String input, boolean clearOnNext){
		if(this.clearOnNext){
			logarea.setText("");
		}
		this.clearOnNext = clearOnNext;
		logarea.appendText(System.lineSeparator() + input);
	}
	
	/**
	 * Clears both fields whether locking or unlocking, so any PIN or PUK typed before an event is
	 * discarded.
	 */
	private void disableUI(boolean status){
        activationButton.setDisable(status);
        pinPwField.setDisable(status);
        pinPwField.setText("");
        pukPwField.setDisable(status);
        pukPwField.setText("");
	}
	
	@Override
	public void eventOccured(int eventCode, String message, String sw) {
		// Card status may be reported from a non-FX thread; the event is then handled on the FX
		// thread, where the controls may be touched.
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> eventOccured(eventCode, message, sw));
			return;
		}
		// Every event, known or not, is printed to standard output with its code before being
		// handled.
		System.out.println(message+ ":  " + eventCode);
		switch(eventCode){	
		// No card present: lock the inputs and log the not-found message, which the next entry
		// will replace.
		case ToolEventConstants.SSCD_REMOVED: // no SSCD found
			hasSSCD = false;
			disableUI(true);
			showCardStatus(false);
			break;
		case ToolEventConstants.SSCD_AVAILABLE: // SSCD found
			hasSSCD = true;
			disableUI(false);
			showCardStatus(hasSSCD);
			break;
		case ToolEventConstants.SSCD_STATUS_DEACTIVATED: // SSCD deactivated
			hasSSCD = true;
			disableUI(false);
			appendToLogView(bundle.getString("sscd.gui.card.deactivated"));
			break;
		// The inputs are locked because an active card needs no activation.
		case ToolEventConstants.SSCD_STATUS_ACTIVATED: // SSCD already active
			hasSSCD = true;
			disableUI(true);
			appendToLogView(bundle.getString("sscd.gui.card.alreadyactive"));
			break;
		case ToolEventConstants.SSCD_PIN_VERIFICATION_FAILED: // PIN verification failed
			hasSSCD = true;
			disableUI(true);
			// A 4-character status word adds the retries left or a blocked note; for example
			// "63C1" appends the retries text and "1".
			appendToLogView(bundle.getString("sscd.gui.verification.pin.failed") + " " +  swToPinPukState(sw));
			break;
		case ToolEventConstants.SSCD_PUK_VERIFICATION_FAILED: // PUK verification failed
			hasSSCD = true;
			disableUI(true);
			appendToLogView(bundle.getString("sscd.gui.verification.puk.failed") + " " + swToPinPukState(sw));
			break;
		case ToolEventConstants.SSCD_PROCESS_START: // activation started
			hasSSCD = true;
			disableUI(true);
			appendToLogView(bundle.getString("sscd.gui.status.activationstarted"));
			break;
		case ToolEventConstants.SSCD_PROCESS_FINISHED: // activation successful
			hasSSCD = true;
			disableUI(true);
			appendToLogView(bundle.getString("sscd.gui.activationfinished"));
			break;
		case ToolEventConstants.SSCD_PROCESS_FAILED: // activation failed, the user may try again
			hasSSCD = true;
			disableUI(false);
			appendToLogView(bundle.getString("sscd.gui.activationfailed"));
			break;
		case ToolEventConstants.SMARTCARD_INSERTED: // card found, controls stay disabled
			hasSSCD = true;
			disableUI(true);
			appendToLogView(bundle.getString("sscd.gui.card.found"));
			break;
		// Unknown codes change nothing.
		default:
				break;
		}
	}


	/**
	 * Expects a 4-character status word; none or any other length gives an empty string. "63C2" gives the
	 * retries text plus "2", the last character. "6983" gives the blocked text instead.
	 */
	private String swToPinPukState(String sw){
		String state = "";
		if(sw == null || sw.length() != 4){
			return state;
		}
		
		if(sw.startsWith("63")){
			state = bundle.getString("sscd.gui.pinpuk.retriesleft") + " " +  sw.charAt(3);
		}	
	
		// Independent of the check above: "6983" never starts with "63", so at most one of the two
		// texts is set.
		if(sw.startsWith("6983")){
			state = bundle.getString("sscd.gui.pinpuk.blocked");
		}
		return state;
	}
}
