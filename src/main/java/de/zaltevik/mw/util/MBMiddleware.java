/*
 * Wraps an eGov card service, either given directly or looked up from a SmartCard, and forwards
 * data-group writes, PIN checks, SAC authentication and release to it. The SmartCard constructor
 * registers an EgovCardServiceFactory before the lookup so the registry can build the service, and
 * leaves it null if the lookup fails. hasEgovApplet reports that state, and updateBinary,
 * disconnect, verify and setCHVDialog call the service without a null check.
 */
package de.zaltevik.mw.util;

import de.zaltevik.mw.egov.ifc.ConstantsMF;
import de.zaltevik.mw.egov.ifc.DataGroup;
import de.zaltevik.mw.egov.ifc.EgovCardServiceFactory;
import de.zaltevik.mw.egov.ifc.EgovCardServiceInterface;
import de.zaltevik.mw.egov.ifc.EgovException;
import de.zaltevik.mw.protocol.container.PACEInfo;
import de.zaltevik.mw.util.securechannel.MBSecureChannel;
import de.zaltevik.mw.util.securechannel.SecureChannelProtocol;

import java.io.IOException;
import java.util.Vector;

import opencard.core.service.CHVDialog;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;

public class MBMiddleware {
	
	private EgovCardServiceInterface egovifc = null;
	
	public MBMiddleware(EgovCardServiceInterface egovifc){	
		this.egovifc = egovifc;
	
	}
	
	public MBMiddleware(SmartCard sc){
		EgovCardServiceInterface egovifc;
		CardServiceRegistry.getRegistry().add(new EgovCardServiceFactory());
		try {
			// The true argument asks OpenCard to block until the service can be handed out; any
			// exception leaves the service null instead of ending construction.
			egovifc = (EgovCardServiceInterface) sc.getCardService(EgovCardServiceInterface.class, true);
		} catch(Exception e) {
			egovifc = null;
		}
		this.egovifc = egovifc;
	}
	
	public boolean hasEgovApplet(){
		if (egovifc!=null) {return true;}
		else {return false;}
	}
	
	public String[] getPresentApps(){
		Vector<String> presentApps = new Vector<String>(); 
		// Only eGov can be listed, so the array has either no element or one.
		if (hasEgovApplet()) {presentApps.add("eGov");}
		return presentApps.toArray(new String[presentApps.size()]);
	}
	
	/**
	 * Return app's AID as a String
	 * 
	 * @param app the applet name
	 * @return the AID of the applet
	 */
	public String getAID(String app) {
		// Any case of the name, as getPresentApps gives it; a null app throws NullPointerException.
		switch (app.toUpperCase()) {
			case "EGOV":
				return "XXXXX";
			default:
				// Every name other than eGov, in any case, falls back to the ConstantsMF AID.
				return ConstantsMF.APP_AID;
		}
	}
	
	public EgovCardServiceInterface getEgovInterface(){
		return egovifc;
	}
	
	public void updateBinary(DataGroup dgPrint, byte[] data) throws EgovException{
		// The FID is split high byte first, so a FID of 0x0102 becomes {0x01, 0x02}; the byte
		// casts drop any bits above the low 16.
		egovifc.writeDataGroup(new byte[] {(byte) (dgPrint.getFid() >> 8), (byte) dgPrint.getFid()}, data);
	}
	
	public void disconnect() throws IOException{
		egovifc.release();
	}
	
	/**
	 * Throws EgovException when the card refuses the PIN.
	 */
	public void verify(String pinElementToBeVerified, int pinId) throws IOException {
		// getBytes uses the platform default charset, and the cast keeps only the low byte of
		// pinId, so 0x181 becomes 0x81; a false result is turned into an exception.
		if (!egovifc.verify(pinElementToBeVerified.getBytes(), (byte) pinId)) {
			throw new EgovException("PIN verification failed");
		}
	}
	
	/**
	 * The service must be an OpenCard CardService, or the cast throws ClassCastException.
	 */
	public void setCHVDialog(CHVDialog chvDialog) {
		((CardService) egovifc).setCHVDialog(chvDialog);
	}
	
	public PACEInfo authenticateSAC(String password, String keyIdentifier) throws IOException{	
		if (egovifc != null) {
			return egovifc.authenticate(password, keyIdentifier);
		}
		else {
			throw new EgovException("MF Interface not found.");
		}
	}
	
	public SecureChannelProtocol getActiveProtocol() {
		// Reads the protocol from the MBSecureChannel singleton and does not touch egovifc.
		return MBSecureChannel.getInstance().getProtocol();
	}
}
