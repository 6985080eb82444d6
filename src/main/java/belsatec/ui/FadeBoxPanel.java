/*
 * Colour scheme of the faded boxes that frame the module panels: whether they are drawn in the
 * dark (black) scheme, and the text colour that goes with it.
 */
package belsatec.ui;

import java.awt.Color;

import cyrerex.LAFConstants;

public class FadeBoxPanel {

	/**
	 * True while the panels use the dark scheme. Off: nothing turns it on, and the 3D module's
	 * sub-module switch shows a black-mode buffer panel that it never makes when it is on.
	 */
	public static boolean m_BlackMode = false;

	/** Colour of the texts drawn on the boxes. */
	public static Color m_TextColor = LAFConstants.WHITE_TEXT;

	private FadeBoxPanel() {
	}
}
