/*
 * The frame of the panoramic view of the panoramic and cross-section sub-modules: a ScrollPanel
 * whose grid shows panoramic panels, one layer of the current curve each, and that hands out its
 * panels by position and title for the per-panel rendering settings.
 */
package torrotor.panoramic;

import java.awt.image.BufferedImage;

import torrotor.implant.PanoramicPlanPanel;
import torrotor.module.ImageController;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;

import sellemex.types_3d.Constant3D;

public class PanoramicScrollPanel extends ScrollPanel {

	private static final long serialVersionUID = 1L;

	public PanoramicScrollPanel(ImageController imageController, AbstractUI container, ActionController controller, String moduleKey) {
		super(container, imageController, controller, moduleKey);
	}

	/** The planning panoramic for the cross-section sub-module, the plain one elsewhere. */
	@Override
	protected AbstractSlicePanel createPanel(CubeOrientation orient, int position) {
		if (Constant3D.CP.equals(m_ModuleKey)) {
			return new PanoramicPlanPanel(m_ImageController, orient, m_Container, m_Controller, CubeOrientation.PANORAMA,
					CubeOrientation.PANORAMA, position, m_ModuleKey);
		}
		return new PanoramicPanel(orient, m_Container, m_Controller, m_ImageController, CubeOrientation.PANORAMA, CubeOrientation.PANORAMA,
				position, m_ModuleKey);
	}

	@Override
	public PanoramicPanel[] getVisiblePanels() {
		AbstractSlicePanel[] panels = super.getVisiblePanels();
		PanoramicPanel[] pans = new PanoramicPanel[panels.length];
		for (int i = 0; i < panels.length; i++) {
			pans[i] = (PanoramicPanel) panels[i];
		}
		return pans;
	}

	/** @return the panel at the position (relative to the focused one), null when not shown */
	public PanoramicPanel getVisiblePanelById(Integer position) {
		for (PanoramicPanel p : getVisiblePanels()) {
			if (p.getPosition() == position.intValue()) {
				return p;
			}
		}
		return null;
	}

	/** @return the shown panel with the title, null when there is none */
	public PanoramicPanel getPanelWithTitle(String title) {
		for (PanoramicPanel p : getVisiblePanels()) {
			if (p.getPanelTitle().equals(title)) {
				return p;
			}
		}
		return null;
	}

	/** @return true while one of the panels is making its image */
	public boolean regenInProgress() {
		for (PanoramicPanel p : getVisiblePanels()) {
			if (p.regenInProgress()) {
				return true;
			}
		}
		return false;
	}

	/** @return the focused layer over the whole height of the volume */
	public BufferedImage getFullSizeFastImage() {
		return ((PanoramicPanel) getPanel()).getFullSizeFastImage();
	}
}
