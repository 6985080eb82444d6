/*
 * Kinds of attachment and note attributes. The tag of a kind is the text stored with an
 * attachment to tell what it is, and the base of the file name it is saved under.
 */
package romexis_client_dr.enums;

public enum AttributeType {
	/** Any attachment the user adds, such as a document or a video clip. */
	CUSTOM;

	/**
	 * @return the tag text of the kind, its name in lower case
	 */
	public static String getTag(AttributeType type) {
		return type.name().toLowerCase();
	}
}
