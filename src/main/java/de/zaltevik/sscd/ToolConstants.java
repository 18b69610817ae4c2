/*
 * Matched with contains against the os.name value to detect macOS.
 */
package de.zaltevik.sscd;

public class ToolConstants {
	
    public static final String OSmac = "Mac OS X";
	
}
