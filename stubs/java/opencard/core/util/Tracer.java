// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.util;

/**
 * Writes error traces of a class to standard error.
 */
public class Tracer {

	private final String source;

	public Tracer(Class<?> source) {
		this.source = source.getName();
	}

	public void error(String method, String message) {
		System.err.println(source + " " + method + ": " + message);
	}
}
