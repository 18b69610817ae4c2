/*
 * Activates an SSCD smart card through OpenCard. Setup installs MBSystemAccess, makes sure
 * SscdCardServiceFactory is in the service registry, starts OpenCard and registers a CardListener.
 * Insertion events then obtain the card service and select the applet, storing sscdIfc,
 * lastTerminalEvent and appletSelected in shared fields that activate later reads, so a card must
 * be inserted and initialized before activation. Progress and failures go to a ToolEventListener
 * as ToolEventConstants codes, or are printed when none is registered. The main entry point checks
 * two PIN arguments and runs the whole sequence once.
 */
package de.zaltevik.sscd;

import de.zaltevik.mw.sscd.ifc.SscdCardServiceFactory;
import de.zaltevik.mw.sscd.ifc.SscdCardServiceInterface;
import de.zaltevik.mw.sscd.ifc.SscdException;
import de.zaltevik.mw.util.MWUtil;

import java.util.Enumeration;
import java.util.Observable;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;
import opencard.core.util.APDUTracer;
import opencard.core.util.OpenCardPropertyLoadingException;
import opencard.core.util.SystemAccess;

/**
 * Command-line tool that starts OpenCard, takes the SSCD card in the reader and activates it with
 * the given PINs.
 */
public class Tool {
	
	/**
	 * checks input parameters and executes the tool
	 */
	public static void main(String[] args) {	
		// Exactly two arguments are expected, activation PIN first and user PIN second; any other
		// count only prints the usage line.
		if(args.length !=2) {
		  System.out.println("Use this tool the following way: java -jar tool.jar ActivationPin UserPin");
		} else {
		  boolean pinsOk = true;
		  
		  String adminPinString = args[0];
		  // Lengths are counted in characters and both bounds are inclusive: 6 and 20 pass, while
		  // a 5-character PIN fails. Both PINs are checked before giving up, so both errors can be
		  // printed in one run.
		  if(adminPinString.length()<6 || adminPinString.length()>20) {
			System.out.println("ActivationPin too short/long.");
			pinsOk = false;
		  }
		  
		  String userPinString = args[1];
		  if(userPinString.length()<6 || userPinString.length()>20) {
			System.out.println("UserPin too short/long.");
			pinsOk = false;
		  }
		  
		  if(pinsOk) {
			  // The constructor does all the work, so the new object is not kept.
			  new Tool(adminPinString, userPinString);
		  }
		  
		}
	}
	
	/**
	 * Set only when OpenCard starts without an exception in initializeOCF; while it is null,
	 * activate throws "No card connection found".
	 */
	CardListener mbCardListener;
	private CardTerminal sscdTerminal;
	/**
	 * Holds the latest insertion or removal event. startActivation uses it to get the SmartCard,
	 * so after a removal it refers to the removal event.
	 */
	private CardTerminalEvent lastTerminalEvent;
	private boolean hasSscd;
	/**
	 * Obtained when a card is inserted and cleared when a card is removed; startActivation refuses
	 * to run while it is null.
	 */
	private SscdCardServiceInterface sscdIfc;	
	private ToolEventListener toolEventListener;
	

	/**
	 * Default ASCII digit values; the string constructor replaces adminPinValue and userPinValue
	 * with the argument bytes in the platform default encoding.
	 */
	private byte[] adminPinValue =  {(byte)'9',(byte)'9',(byte)'9',(byte)'9',(byte)'9',(byte)'9'};
	
	private byte[] adminPinValueDefault =  {(byte)'9',(byte)'9',(byte)'9',(byte)'9',(byte)'9',(byte)'9'};
	
	
	private byte[] userPinValue =  {(byte)'0',(byte)'0',(byte)'0',(byte)'0',(byte)'0',(byte)'0'};

	

	public static final byte ADMIN_PIN_ID = (byte) 0x91;
	
	
	/**
	 * Stores the PINs, then builds a second Tool with no listener and activate set to true. That
	 * second instance does the OpenCard setup and runs the activation, and its errors are printed
	 * rather than thrown.
	 */
	public Tool(String activationPin, String userPin) {
		//check OS and set PCSC framework path accordingly on macOS
		System.out.println("Running the following OS:" + this.getOperatingSystem());
		if(this.getOperatingSystem().contains(ToolConstants.OSmac)) {
		   System.out.println("Setting PCSC framework for macOS");
		   // The PC/SC library path is set before OpenCard is started below.
		   System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
		}
	
		this.adminPinValue = activationPin.getBytes();
		this.userPinValue = userPin.getBytes();
		Tool t = new Tool(null, true);
		try {
			t.activate(activationPin, userPin);
		} catch (CardTerminalException | SscdException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null listener leaves toolEventListener null, and publishEvent then prints events to the
	 * console instead.
	 */
	public Tool(ToolEventListener listener, boolean activate) {
		//check OS and set PCSC framework path accordingly on macOS
		System.out.println("Running the following OS:" + this.getOperatingSystem());
		if(this.getOperatingSystem().contains(ToolConstants.OSmac)) {
		   System.out.println("Setting PCSC framework for macOS");
		   System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
		}
		
		if (listener != null) {
			this.toolEventListener = listener;
		}
		initializeOCF(activate);
	}	
	
	public void activate(String puk, String pin) throws CardTerminalException, SscdException {
		// Without OpenCard started there is no listener, and so no card
		if (mbCardListener == null)
			throw new SscdException("No card connection found");
		mbCardListener.startActivation(puk, pin);
	}   
	private void initializeOCF(boolean activate) {		
		// MBSystemAccess is installed before the registry is touched, so later OpenCard property
		// reads go through MBPropertyFileLoader.
		SystemAccess.setSystemAccess(new MBSystemAccess());
		
		Enumeration csf = CardServiceRegistry.getRegistry().getCardServiceFactories();
		
		boolean foundSscd = false;
		
		while (csf.hasMoreElements()) {
			Class csfClass = csf.nextElement().getClass();
			// The class is compared exactly, so a subclass of SscdCardServiceFactory does not
			// count as found.
			if(csfClass == SscdCardServiceFactory.class)
			{
				System.out.println("Found SSCD middelware!");
				if (this.toolEventListener != null) {
					this.toolEventListener.eventOccured(ToolEventConstants.SMARTCARD_INSERTED, "SSCD available", null);
				}
				
				foundSscd = true;
				this.hasSscd = true;
			}
		}
		if(!foundSscd)
		{
			// The factory is added only when the first scan did not find it, so it is not
			// registered twice.
			CardServiceRegistry.getRegistry().add(new SscdCardServiceFactory());
		}
		
		// A second scan confirms that the factory is now in the registry and sets hasSscd.
		csf = CardServiceRegistry.getRegistry().getCardServiceFactories();
		while (csf.hasMoreElements()) {
			Class csfClass = csf.nextElement().getClass();
			if(csfClass == SscdCardServiceFactory.class)
			{
				foundSscd = true;
				System.out.println("Finally found SSCD middleware!");
				this.hasSscd = true;
			}
		}
			
		try 
		{
			// OpenCard is started only if it is not already running, so a second Tool in the same
			// JVM reuses the running instance.
			if(!SmartCard.isStarted())
			{
				SmartCard.start();
			}
			// Any exception above is only printed, which leaves mbCardListener null.
			this.mbCardListener = new CardListener(activate);
		} catch (CardTerminalException e) {
			e.printStackTrace();
		} catch (OpenCardPropertyLoadingException e) {
			e.printStackTrace();
		} catch (CardServiceException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}		
	}
 
	/**
	 * Receives terminal events and runs the activation steps, reading and writing the enclosing
	 * Tool's card fields.
	 */
	private class CardListener extends Observable implements CTListener {
		
		
		protected CardListener() throws CardTerminalException 
		{
			EventGenerator.getGenerator().addCTListener(this);
			// Asks OpenCard for insertion events for cards already in a reader, so a card inserted
			// before startup is initialized as well.
			EventGenerator.getGenerator().createEventsForPresentCards(this);
		}
		
		private void release(){
			EventGenerator.getGenerator().removeCTListener(this);
		}
		
		private void releaseChannel() throws SscdException {
			sscdIfc.release();
		}
		
		public CardListener(boolean activate) throws CardTerminalException 
		{
			EventGenerator.getGenerator().addCTListener(this);
			EventGenerator.getGenerator().createEventsForPresentCards(this);
		
		}
		
		/**
		 * Set by initializeSscdCard when a card is inserted; it decides whether the second phase
		 * of startActivation runs.
		 */
		Boolean appletSelected   = false;

		/**
		 * Runs two phases. The first verifies the user PIN and PUK, then selects the ADF and
		 * EF.TokenInfo and activates the file. After a card reset, the second phase runs only if
		 * the applet was selected at insertion; it authenticates with IAS-ECC, verifies the PUK as
		 * the admin PIN, activates the file, and unblocks and verifies the RAD PIN.
		 */
		public void startActivation(String puk, String pin) throws CardTerminalException, SscdException {
			if(sscdIfc==null){
				throw new SscdException("No card connection found");				
			}
			
			byte[] pukValue = puk.getBytes();
			byte[] pinValue = pin.getBytes();
			
			String cardSn = MWUtil.byteToHex(sscdIfc.readSerialNumber());
			System.out.println("SerialNumber: " + cardSn);
			
			SmartCard sc = SmartCard.getSmartCard(lastTerminalEvent, new CardRequest(CardRequest.ANYCARD, null, null));
			sc.reset(false);  // activates the smart card currently inserted
			
			// verify user PIN
			boolean pukOk  = false;
			boolean pinOk  = false;
			try {
			    // An exception leaves pinOk false, so after the failure event is published the
			    // method throws from the final else branch.
			    pinOk = sscdIfc.verifyUserPin(pin.getBytes());
			}catch (SscdException se) {
			    System.out.println("PIN could not be verified!");
			    publishEvent(ToolEventConstants.SSCD_PIN_VERIFICATION_FAILED,"PIN verification failed!.", se.getSwHex(), Tool.this.toolEventListener);
			    
			}
			if(pinOk) {
			boolean tokenInfoActivated = false;
			//1. Verify PUK
			boolean pukVerified = false;
			try{
				pukVerified = sscdIfc.verifyUserPuk(pukValue);
			}catch(SscdException se){
				publishEvent(ToolEventConstants.SSCD_PUK_VERIFICATION_FAILED,"PUK verification failed!.", se.getSwHex(), Tool.this.toolEventListener);
			}
			// A PUK exception also ends here, after its event has been published.
			if(!pukVerified)throw new SscdException("PUK verification failed!");

			
	        // 2. Select ADF (AID)
 			if(sscdIfc.selectADF()[0] == (byte) 0x90){
 			   // 3. Select EF.Tokeninfo (FID)
 			   if(sscdIfc.selectEfTokenInfo()[0] == 0x62){ 
 			      // 4. Activate EF.Tokeninfo (Card, Issuer)
 			      if(!sscdIfc.activateFile()) {
 			          // A failure in this phase only publishes PROCESS_FAILED; the method still
 			          // goes on to the reset and the second phase below.
 			          System.out.println("Ef.Token Info activation failed.");
 			          publishEvent(ToolEventConstants.SSCD_PROCESS_FAILED,"Activation failed.", null, Tool.this.toolEventListener);
 			      } 
 				    else {
 				    	
 				      tokenInfoActivated = true;
 					  sscdIfc.selectApplet();
 				    }
 			   } else {
 				   System.out.println("Ef.Token Info selection failed.");
 			       publishEvent(ToolEventConstants.SSCD_PROCESS_FAILED,"Activation failed.", null, Tool.this.toolEventListener);
 			   }
 		    } else {
 		    	System.out.println("ADF selection failed.");
 		        publishEvent(ToolEventConstants.SSCD_PROCESS_FAILED,"Activation failed.", null, Tool.this.toolEventListener);
 		    } 
			
			// The second phase uses appletSelected as recorded at insertion; the result of
			// selectApplet below is not checked.
			sc.reset(false);  // activates the smart card currently inserted
			
			if(appletSelected){
				sscdIfc.selectApplet();
				// An already activated card stops here with STATUS_ACTIVATED and gets no process
				// events.
				if(sscdIfc.isSscdActivated()) {
					System.out.println("Already activated!");
					publishEvent(ToolEventConstants.SSCD_STATUS_ACTIVATED,"SSCD already activated.", null, Tool.this.toolEventListener);					
				} else{
					System.out.println("Not yet activated! Starting process ...");
					publishEvent(ToolEventConstants.SSCD_PROCESS_START,"Activation initiated.", null, Tool.this.toolEventListener);
		        
											
					// finished becomes true only when all five steps succeed: IAS-ECC
					// authentication, admin PIN verification, activateFile, unblockRadPin and
					// verifyRadPin. Any false result leaves it false, which leads to
					// PROCESS_FAILED.
					boolean finished = false;
					if(sscdIfc.authIasEcc()) {
						System.out.println("Authenticated against SSCD with IAS-ECC.");
						
						try{
							// The PUK bytes are verified here as the admin PIN, after they were
							// already checked as the user PUK in step 1.
							pukOk = sscdIfc.verifyAdminPin(pukValue);  
						}catch (SscdException se) {
						    System.out.println("PUK could not be verified!");
						    publishEvent(ToolEventConstants.SSCD_PUK_VERIFICATION_FAILED,"PUK verification failed!.", se.getSwHex(), Tool.this.toolEventListener);
						    
						}
						if(pukOk) {
						    	
						    System.out.println("Verified for activation");
						    if(sscdIfc.activateFile()) {
						    	System.out.println("DS_DF activated");
							    	if(sscdIfc.unblockRadPin(pinValue))	{
							    		System.out.println("RAD PIN unblocked");
							    		if(sscdIfc.verifyRadPin(pinValue)){
							    			System.out.println("RAD PIN verified");
							    				System.out.println("SSCD activated. Now fully operational.");
													publishEvent(ToolEventConstants.SSCD_PROCESS_FINISHED,"Activation finished.", null, Tool.this.toolEventListener);
													finished = true;
							    			}										
							    	}
						    }
						   	
					    }
				  }
					// a step that returned false stops the activation, which is then reported failed
					if(!finished)
						publishEvent(ToolEventConstants.SSCD_PROCESS_FAILED,"Activation failed.", null, Tool.this.toolEventListener);
				}
			}
			} else {
				throw new SscdException("PIN verification failed!");
			}
		}
		
		/**
		 * Every call site passes the enclosing toolEventListener field, so a null listener falls
		 * back to printing the code and message.
		 */
		private void publishEvent(int code, String msg, String swHex, ToolEventListener toolEventListener)
		{
			if(toolEventListener != null)
			{				
				toolEventListener.eventOccured(code, msg, swHex);
			}
			else
			{
				System.out.println("No listener registered! (" + code + "/" + msg + ")");
			}
		}
		
		
		/**
		 * Every callback has an empty body, so commands and responses on the card channel are not
		 * logged.
		 */
		private class MbTracer implements APDUTracer
		{
			public void traceAnswerToReset(SlotChannel sc, CardID cardId) {
			}

			public void traceCommandAPDU(SlotChannel sc, CommandAPDU ca) {
			}

			public void traceResponseAPDU(SlotChannel sc, ResponseAPDU ra) {
			}			
		}
		
		/**
		 * Sets sscdIfc and appletSelected for the inserted card. hasSscd becomes true only if no
		 * exception occurs; exceptions are printed as their message only.
		 */
		private void initializeSscdCard() throws CardTerminalException {
            try {				
				SmartCard sc = SmartCard.getSmartCard(lastTerminalEvent, new CardRequest(CardRequest.ANYCARD, null, null));
				System.out.println("Initializing MBMiddleWare ...");
				MbTracer mbTracer = new MbTracer();
				sc.setAPDUTracer(mbTracer);
				// Resets the inserted card before its card service is requested.
				sc.reset(true);  // activates the smart card currently inserted
				sscdIfc = (SscdCardServiceInterface) sc.getCardService(SscdCardServiceInterface.class, true);
				// This result decides whether status events are sent now and whether
				// startActivation later runs its second phase.
				appletSelected = sscdIfc.selectApplet();
				if(appletSelected){
					if(sscdIfc.isSscdActivated()) {
						System.out.println("Already activated!");
			  			publishEvent(ToolEventConstants.SSCD_STATUS_ACTIVATED,"SSCD already activated.", null, Tool.this.toolEventListener);
			  		} else{
			  			System.out.println("Card not activated!");
						publishEvent(ToolEventConstants.SSCD_STATUS_DEACTIVATED,"SSCD not yet activated.", null, Tool.this.toolEventListener);

			  		}
			  	}
		        hasSscd = true;
            } catch(NullPointerException npe) {
			    System.out.println(npe.getMessage());
            } catch(CardTerminalException cte) {
				System.out.println(cte.getMessage());
            } catch(Exception e) {
				System.out.println(e.getMessage());
            }
		}
		
		/* CTListener interface methods */

		
	    public void cardInserted(CardTerminalEvent ev) throws CardTerminalException {
			// Runs for any inserted card, not only an SSCD. With several readers, the most recent
			// insertion overwrites sscdTerminal and lastTerminalEvent.
			String tn = ev.getCardTerminal().getName();
			System.out.println("Card inserted! " + tn + "  " + System.currentTimeMillis() + " ev: " + ev.toString());
			
			sscdTerminal = ev.getCardTerminal();
			lastTerminalEvent = ev;
			
			if (toolEventListener != null) {
			    // SMARTCARD_INSERTED is sent before card initialization, so the listener receives
			    // it before any status event.
			    Tool.this.toolEventListener.eventOccured( ToolEventConstants.SMARTCARD_INSERTED, "Selected", null);
			}

			this.initializeSscdCard();
		}

		/**
		 * Removal from any terminal releases and clears sscdIfc. hasSscd and SSCD_REMOVED are only
		 * changed or sent when the terminal matches the one recorded at insertion.
		 */
		public void cardRemoved(CardTerminalEvent ev) throws CardTerminalException {
		    	    System.out.println("Card removed!");
			    	lastTerminalEvent = ev;
			    	try{
					// No card service was obtained for a card that is not an SSCD.
					if(sscdIfc != null)
						sscdIfc.release();
						 }catch(SscdException se){
							 se.printStackTrace();
							 // a failed release does not stop the removal handling
						 }
			    	sscdIfc = null;
			// Terminal objects are compared by reference.
			if (sscdTerminal == ev.getCardTerminal()) {
				sscdTerminal = null;
				hasSscd = false;
				if (toolEventListener != null) {
					toolEventListener.eventOccured(ToolEventConstants.SSCD_REMOVED, "Removed", null);
				}
			}			
		}
	}
	
	/**
	 * Needs OpenCard started and a card inserted, because it calls release on the card service
	 * obtained at insertion.
	 */
	public void release() throws SscdException{
		mbCardListener.releaseChannel();
	}
	
	/**
	 * Returns the os.name system property, which the constructors test with contains against
	 * ToolConstants.OSmac.
	 */
	public String getOperatingSystem() {
		String os = System.getProperty("os.name");
		return os;
	}
	

}
