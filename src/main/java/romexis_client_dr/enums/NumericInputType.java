/*
 * What a menu item asks for when chosen: nothing, a number, a text or a file.
 */
package romexis_client_dr.enums;

public enum NumericInputType {
	NONE,
	NUMBER,
	TEXT,
	FILE
}
