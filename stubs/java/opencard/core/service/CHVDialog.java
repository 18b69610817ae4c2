// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.service;

/**
 * Asks the user for a card holder verification value; null when the user gives none.
 */
public interface CHVDialog {

	public String getCHV(int chvNumber);
}
