/*
 * Ids of the root menus of the dental record menus.
 */
package romexis_client_dr.menueditor;

public final class MenuRoot {

	/** Menu of the attachment items. */
	public static final int ATTACHMENT_MENU_ID = 9;

	private MenuRoot() {
	}
}
