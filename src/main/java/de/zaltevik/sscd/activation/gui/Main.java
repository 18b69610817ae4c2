/*
 * Starts the JavaFX application in one of three languages chosen by the first command-line
 * argument. main records the choice in a static field and launches; start then builds the locale,
 * loads the resource bundle and the main FXML with it, and makes that locale the default for later
 * windows. It then hands itself to the controller and shows the fixed-size primary stage with its
 * stylesheet and icon.
 */
package de.zaltevik.sscd.activation.gui;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Main extends Application {

	/**
	 * Static because launch runs start on a new instance, so only a static field carries the
	 * choice from main; with no argument it stays en_US.
	 */
	private static String localeOverride = "en_US";
	private Stage primaryStage; 


	@Override
	public void start(Stage primaryStage) {
		this.primaryStage = primaryStage;
		try {

			URL fxmlURL = this.getClass().getResource("/de/zaltevik/sscd/activation/gui/eGovToolGUIScene.fxml");
			
			System.out.println("loading "+localeOverride+" locale bundle");
			// "de_DE" and "sr_Latn_ME" become language, script and country.
			Locale overridden = Locale.forLanguageTag(localeOverride.replace('_', '-'));
			ResourceBundle bundle = ResourceBundle.getBundle("bundles/SSCD", overridden);

			System.out.println(Locale.getDefault().toString());
			// Set only after the bundle is loaded; later lookups by default locale, such as the
			// about window's, get this language.
			Locale.setDefault(overridden);
			System.out.println(Locale.getDefault().toString());
			System.out.println(bundle.getLocale().toString());
			System.out.println(overridden.toString());
			System.out.println("Starting " + bundle.getString("gidsadmin.gui.title"));

			System.out.println(bundle.toString());
			FXMLLoader loader = new FXMLLoader(fxmlURL, bundle);
			Parent root = loader.load();
			// The FXML's controller must extend AbstractController; otherwise the cast fails and,
			// like any load error, ends in the catch below without showing the window.
			loader.<AbstractController>getController().setMainApp(this);

			// add the stylesheet
			String css = this.getClass().getResource("/de/zaltevik/sscd/activation/gui/application.css").toExternalForm();
			root.getStylesheets().add(css);

			primaryStage.setTitle(bundle.getString("gidsadmin.gui.title"));
			primaryStage.setResizable(false);
			primaryStage.setScene(new Scene(root));

			Image icon = new Image("/de/zaltevik/sscd/activation/gui/chip.png");
			primaryStage.getIcons().add(icon);

			primaryStage.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		System.out.println("v1.0.5");
		// Only the first argument is read; all arguments still go to launch.
		if (args.length > 0) {
			switch(args[0]) {
			case "de":
				localeOverride = "de_DE";
				break;
			case "en":
				localeOverride = "en_US";
				break;
			case "mne":
				localeOverride = "sr_Latn_ME";
				break;
			default:
				System.out.println("Unkonwn language parameter. Falling back to en_US");
				localeOverride = "en_US";
			}

		}

		launch(args);
	}

	/**
	 * Returns the main stage.
	 * @return
	 */
	public Stage getPrimaryStage() {
		// Null until start has run.
		return primaryStage;
	}
}
