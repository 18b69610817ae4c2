/*
 * Integer codes that Tool passes to ToolEventListener.eventOccured, or prints with the message
 * when no listener is registered. The values are not consecutive, so compare them against these
 * named constants.
 */
package de.zaltevik.sscd;

public class ToolEventConstants {

	public static final int SSCD_AVAILABLE = 1000000;
	public static final int SSCD_REMOVED = 1000002;
	
	public static final int SSCD_STATUS_ACTIVATED = 1000010;
	public static final int SSCD_STATUS_DEACTIVATED = 1000013;
	
	public static final int SSCD_PROCESS_START = 1000003;
	public static final int SSCD_PROCESS_FINISHED = 1000004;
	public static final int SSCD_PROCESS_FAILED = 1000015;
	
	public static final int SSCD_PUK_VERIFICATION_FAILED = 1000005;
	public static final int SSCD_PIN_VERIFICATION_FAILED = 1000006;

	public static final int SMARTCARD_INSERTED = 1000700;
	public static final int SMARTCARD_REMOVED = 1000701;
	
	public static final int UNKNOWN_EVENT = 9999999;

	
}
