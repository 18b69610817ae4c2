package de.zaltevik.mw.egov.ifc;

import de.cardcontact.opencard.service.StatusWordTable;

import java.io.IOException;

/**
 * IOException that can carry a card status word.
 */
public class EgovException extends IOException {

	private static final long serialVersionUID = 4900677242275639071L;

	/**
	 * Stays 0 unless the status-word constructor is used.
	 */
	private int sw;
	
	/**
	 * Constructs an <code>EgovException</code> with no detail message.
	 */
	public EgovException () {
		super ();
	}

	/**
	 * Constructs an <code>EgovException</code> with the specified cause.
	 * 
	 * @param e the cause of this exception
	 */
	public EgovException (Exception e) {
		super (e);
	}

	/**
	 * Constructs an <code>EgovException</code> with the specified status word.
	 * 
	 * @param sw the status word
	 */
	public EgovException (int sw) {
		// The message is the text StatusWordTable gives for sw.
		super (StatusWordTable.StringForSW (sw));
		this.sw = sw;
	}

	/**
	 * Constructs an <code>EgovException</code> with the specified detail message.
	 * 
	 * @param message the string to be seen as detail message
	 */
	public EgovException (String message) {
		super (message);
	}

	/**
	 * Obtain the status word embedded in this exception.
	 * 
	 * @return the status word
	 */
	public int getSw () {
		return sw;
	}
}
