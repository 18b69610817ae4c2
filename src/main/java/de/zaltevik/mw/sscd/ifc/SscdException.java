/*
 * Carries a card failure as an IOException and can also hold the status word behind it; the
 * int-only constructor takes its message from StatusWordTable.
 */
package de.zaltevik.mw.sscd.ifc;

import de.cardcontact.opencard.service.StatusWordTable;

import java.io.IOException;

public class SscdException extends IOException {
	private static final long serialVersionUID = 4900677242275639071L;


	private int sw;


	public SscdException() {
		super();
	}

	public SscdException(Exception e) {
		super(e);
	}

	public SscdException(int sw) {
		super(StatusWordTable.StringForSW(sw));
		this.sw = sw;
	}

	public SscdException(String s) {
		super(s);
	}

	public SscdException(String s, int isw) {
		super(s);
		sw = isw;
	}

	public int getSw() {
		return sw;
	}

	/**
	 * Lowercase hex without leading zeros, so 0x6982 gives "6982" and an unset sw gives "0".
	 */
	public String getSwHex() {
		return Integer.toHexString(sw);
	}
}
