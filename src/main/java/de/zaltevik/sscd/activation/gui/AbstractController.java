package de.zaltevik.sscd.activation.gui;

/**
 * Base for controllers that need the running Main, e.g. to set a popup's owner window.
 */
public abstract class AbstractController {
		// Reference to the main application.
		protected Main main;

		/**
		 * Is called by the main application to give a reference back to itself.
		 * 
		 * @param main
		 */
		public void setMainApp(Main main) {
			// May stay null if the controller was built without Main calling back; subclasses
			// check for null.
			this.main = main;
		}
}
