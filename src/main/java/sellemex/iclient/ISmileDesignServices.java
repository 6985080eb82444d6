/*
 * Service that the smile design module registers with the application, so that other modules can
 * start the import of a smile design case file.
 */
package sellemex.iclient;

public interface ISmileDesignServices {

	/**
	 * Lets the user pick a case file and imports it for the current patient.
	 */
	public void importCaseFile();
}
