// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.opt.service;

import opencard.core.service.CardServiceException;

public class CardServiceObjectNotAvailableException extends CardServiceException {

	private static final long serialVersionUID = 1L;

	public CardServiceObjectNotAvailableException(String message) {
		super(message);
	}
}
