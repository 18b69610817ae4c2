/*
 * Keeps the name of the selected applet in one static string shared by all callers. SetName
 * records it, GetName returns it, and equals compares against it ignoring case.
 */
package de.zaltevik.mw.util;

public class SelectedApplet {

  public static final String LDS = "lds";
  public static final String MF = "mf";
  public static final String IAS = "ias";
  public static final String DL = "dl";
  public static final String VR = "vr";
  public static final String PAL = "pal";
  public static final String GIDS = "gids";
  public static final String GIDSADMIN = "gidsadmin";
  public static final String EGOV = "egov";
  
  /**
   * Starts empty, so before any SetName only an empty name matches.
   */
  private static String SELECTED_APPLET = "";

  protected SelectedApplet() {
  }

  public static String GetName() {
    return SELECTED_APPLET;
  }

  public static void SetName(String selectedAppletName) {
    SELECTED_APPLET = selectedAppletName;
  }

  public static boolean equals(String appletName) {
    // A null argument throws NullPointerException.
    return appletName.equalsIgnoreCase(SELECTED_APPLET);
  }
}
