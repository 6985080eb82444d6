/*
 * Told when the user selects teeth in a tooth navigator, with the intraoral images taken of the
 * selected teeth.
 */
package belsatec.ui;

import java.util.LinkedList;

import sellemex.types.CDecodedImage;

public interface IIntraNavigatorListener {
	void navigatorSelectionChanged(LinkedList<CDecodedImage> imageSelection);
}
