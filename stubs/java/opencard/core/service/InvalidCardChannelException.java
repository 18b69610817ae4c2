// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.service;

public class InvalidCardChannelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidCardChannelException(String message) {
		super(message);
	}
}
