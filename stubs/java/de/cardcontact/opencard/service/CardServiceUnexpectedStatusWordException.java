// Stand-in for CardContact's OpenCard extensions, which no registry serves: only the members this project calls.
package de.cardcontact.opencard.service;

import opencard.core.service.CardServiceException;

public class CardServiceUnexpectedStatusWordException extends CardServiceException {

	private static final long serialVersionUID = 1L;

	public CardServiceUnexpectedStatusWordException(String command, int sw) {
		super(command + " failed: " + StatusWordTable.StringForSW(sw));
	}
}
