/*
 * Icons of the dental record, loaded from this package's resource folder.
 */
package romexis_client_dr.res;

import javax.swing.ImageIcon;

import cyrerex.ImageFactory;

public final class ResDR {

	private ResDR() {
	}

	public static ImageIcon loadIcon(String iconName) {
		return ImageFactory.loadIcon(ResDR.class.getResource(iconName));
	}
}
