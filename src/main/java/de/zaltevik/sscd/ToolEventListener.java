package de.zaltevik.sscd;

/** event interface to notify registered listener about tool state changes
 * 
 *  see ToolEventConstants for valid event codes
 *
 */
public interface ToolEventListener {
 
	/**
	 * sw carries the status word as hex when available, otherwise null.
	 */
	public void eventOccured(final int code, final String message, final String sw);

}
