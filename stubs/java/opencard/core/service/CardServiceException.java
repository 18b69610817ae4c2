// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.service;

public class CardServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public CardServiceException(String message) {
		super(message);
	}
}
