package de.zaltevik.mw.egov.ifc;

/**
 * Files of the card read by their file identifier.
 */
public enum DataGroup {
	/**
	 * File identifiers of EF.CardAccess and EF.CardSecurity, held as the two-byte FID in an int.
	 */
	CardAccess(0x011C),
	CardSecurity(0x011D);

	private final int fid;

	DataGroup(int fid) {
		this.fid = fid;
	}

	public int getFid() {
		return fid;
	}
}
