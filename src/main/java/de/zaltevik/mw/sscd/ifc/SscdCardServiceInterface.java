/*
 * Declares the operations of a card service for the SSCD application: selecting the applet and its
 * files, reading the serial number and activation state, authenticating, verifying and unblocking
 * PINs and PUKs, activating a file and releasing the service. Through IsoConstants it also gives
 * implementers the ISO constants. Most methods report card errors as SscdException, and those that
 * also declare CardTerminalException can fail at the terminal as well.
 */
package de.zaltevik.mw.sscd.ifc;

import de.cardcontact.opencard.service.isocard.IsoConstants;
import de.zaltevik.mw.egov.ifc.EgovException;

import opencard.core.terminal.CardTerminalException;

public interface SscdCardServiceInterface extends IsoConstants {
	public void useExtendedLengthAPDUs(boolean enabled);
	public boolean selectApplet() throws SscdException;
	public byte[] selectDsDf() throws SscdException, CardTerminalException;
	public byte[] selectEfTokenInfo() throws SscdException, CardTerminalException;
	public byte[] selectADF() throws SscdException, CardTerminalException;
	public byte[] readSerialNumber() throws SscdException, CardTerminalException;
	public boolean isSscdActivated() throws SscdException, CardTerminalException;
	
	// authentication
	public boolean authIasEcc() throws SscdException;
	
	// verification
	public boolean verifyRadPin(byte[] pin) throws SscdException;
	public boolean verifyUserPin(byte[] pin) throws SscdException;
	public boolean verifyUserPuk(byte[] puk) throws SscdException;
	public boolean unblockRadPin(byte[] newPin) throws SscdException;
	public boolean verifyAdminPin(byte[] pin) throws SscdException;
	
	// file access
	public boolean activateFile() throws SscdException;
	
	// general
	public void release() throws SscdException;

	/**
	 * id is the reference of the PIN; failures surface as EgovException, not SscdException.
	 */
	public boolean verify(byte[] pin, byte id) throws EgovException;
}
