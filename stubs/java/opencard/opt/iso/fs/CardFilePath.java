// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.opt.iso.fs;

/**
 * A path to a file on the card; "#" followed by hex digits names an application by its AID.
 */
public class CardFilePath {

	private final String path;

	public CardFilePath(String path) {
		this.path = path;
	}

	public boolean isAID() {
		return path.startsWith("#");
	}

	public boolean equals(Object other) {
		return other instanceof CardFilePath && ((CardFilePath) other).path.equalsIgnoreCase(path);
	}

	public int hashCode() {
		return path.toUpperCase().hashCode();
	}

	public String toString() {
		return path;
	}
}
