// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.util;

public class OpenCardPropertyLoadingException extends Exception {

	private static final long serialVersionUID = 1L;

	public OpenCardPropertyLoadingException(String message) {
		super(message);
	}
}
