package de.zaltevik.sscd.activation.gui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Controller for the Gids about screen
 */
public class AboutController extends AbstractController implements Initializable {

	@FXML
	private Button closeButton;
	
	/**
	 * the stage this view is on
	 */
	private Stage stage = null;
	
	/**
	 * Adds the chip icon each time it is called, so calling this twice on the same stage adds the
	 * icon twice.
	 */
	public void setStage(Stage stage) {
		this.stage = stage;
		// set the icon
		Image icon = new Image("/de/zaltevik/sscd/activation/gui/chip.png");
		this.stage.getIcons().add(icon);
	}
	
	/**
	 * closes the views stage
	 */
	private void closeStage(){
		// The about view can be closed before a stage was set, in which case the button does
		// nothing.
		if (stage != null) {
			stage.close();
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}
	
	@FXML
	private void closeButtonAction(){
		closeStage();
	}
}
