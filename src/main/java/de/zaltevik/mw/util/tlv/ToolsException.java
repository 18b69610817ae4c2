package de.zaltevik.mw.util.tlv;

/**
 * 
 * a general exception for tool functions
 *
 */
public class ToolsException extends Exception{
	/**
	 * A fixed serialVersionUID keeps the serialized form stable.
	 */
	static final long serialVersionUID = 0L;

	public ToolsException(String s) {
 		super(s);
   	}	
}
