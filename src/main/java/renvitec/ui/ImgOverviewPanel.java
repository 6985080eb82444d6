/*
 * The image overview as the dental record shows it: an ImgOverviewPanel2 in dental record mode
 * (neither the X-ray module's nor the print editor's) that can be told, through m_Resize, to lay
 * its thumbnails out again before its next paint, for example after another module has added a
 * full-sized image of the same patient.
 */
package renvitec.ui;

import java.awt.Graphics;

import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;

public class ImgOverviewPanel extends ImgOverviewPanel2 {

	private static final long serialVersionUID = 1L;

	/** Set by other modules to have the thumbnails laid out again at the next paint. */
	public volatile boolean m_Resize = false;

	public ImgOverviewPanel(IRxApplication app, IntraNavigatorState intraNavigatorState,
			IImgOverviewListener imgOverviewListener, JPanel radiologyModule) {
		super(app, intraNavigatorState, imgOverviewListener, radiologyModule, false, false);
	}

	@Override
	public void paint(Graphics g) {
		if (m_Resize) {
			m_Resize = false;
			resize();
		}
		super.paint(g);
	}
}
